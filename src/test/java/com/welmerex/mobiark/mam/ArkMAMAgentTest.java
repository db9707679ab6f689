/*
 * Robolectric tests of _ArkMAMAgent as a host app uses it. Each test resets the agent singleton
 * and the receiver's static type, builds a HostFixture, then connects and drives the agent,
 * waiting on the main looper for listener results. The expected codes are 0 for success, 5 for an
 * Ark that is not logged in, 1 for no Ark, 4 for no network, 3 for a version check before
 * connecting, 2 for an unanswered save-file request and 513 for a missing gesture password.
 */
package com.welmerex.mobiark.mam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.welmerex.HostFixture;
import com.welmerex.HostFixture.Result;
import com.welmerex.mobileark.common.util.Md5Utils;
import com.welmerex.mobileark.mam.CheckAppVersionListener;
import com.welmerex.mobileark.mam.MAMGestureListener;
import com.welmerex.mobileark.mam.MAMStatusListener;
import com.welmerex.mobileark.mam.ui.GesturesActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArkMAMAgentTest {
	private HostFixture host;
	private _ArkMAMAgent agent;

	@Before
	public void setUp() throws Exception {
		// Without these resets, the agent created in an earlier test would carry its state and
		// listeners into this one.
		HostFixture.resetStatic(_ArkMAMAgent.class, "mInstance", null);
		HostFixture.resetStatic(MAMArkConnectReceiver.class, "type", 0);
		host = new HostFixture();
		agent = _ArkMAMAgent.getInstance(host.app);
	}

	private Result init() throws Exception {
		final Result r = new Result();
		agent.initMAMAgent(new MAMStatusListener() {
			public void finishCallBack(int code, String message) {
				r.set(code, message, null);
			}
		});
		// Blocks until the listener fires, failing after twenty seconds.
		HostFixture.await(r::done);
		return r;
	}

	private Result check(String version, final String[] details) throws Exception {
		final Result r = new Result();
		// The three detail arguments are copied into details so the test can check them after the
		// wait.
		agent.checkAppVersion("com.welmerex.host", version, "android", new CheckAppVersionListener() {
			public void finishCallBack(int code, String message, String updateFlag, String downloadUrl,
					String fileSize, String updateScription) {
				details[0] = downloadUrl;
				details[1] = fileSize;
				details[2] = updateScription;
				r.set(code, message, updateFlag);
			}
		});
		HostFixture.await(r::done);
		return r;
	}

	private Intent startedGestureScreen() {
		return shadowOf(host.app).getNextStartedActivity();
	}

	/** Lets the file-reading thread post to the main looper and its message run. */
	private static void settle() throws Exception {
		// Runs a fixed 30 rounds instead of waiting on a condition, for steps where the test
		// expects nothing to happen.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void initReadsTheFilesTheArkWrites() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		assertEquals(0, (int) init().code);
		// After a successful connect, the Ark's register file for this package exists.
		assertTrue(host.register().exists());
	}

	@Test
	public void initReportsEachFailure() throws Exception {
		Result refused = init();
		assertEquals(5, (int) refused.code);
		assertTrue(refused.message, refused.message.contains("未登录"));

		host.ark.uninstall();
		assertEquals(1, (int) init().code);

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Code 4 comes back even with the Ark gone, so the network is checked before the Ark.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(4, (int) init().code);
	}

	@Test
	public void checkAppVersionAnswersFromTheServer() throws Exception {
		String[] details = new String[3];
		// Before any connect, the check is expected to answer 3.
		assertEquals(3, (int) check("1.0.0", details).code);

		host.emp.addAppVersion("com.welmerex.host", "2.1.0", "https://127.0.0.1/host-2.1.0.apk", "2048", "新版本");
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		init();
		// 2.0.9 is below the 2.1.0 the server holds, so the update flag is "1" and the server's
		// URL, size and description come back; the same version gives "0".
		Result old = check("2.0.9", details);
		assertEquals(0, (int) old.code);
		assertEquals("1", old.value);
		assertEquals("https://127.0.0.1/host-2.1.0.apk", details[0]);
		assertEquals("2048", details[1]);
		assertEquals("新版本", details[2]);

		assertEquals("0", check("2.1.0", details).value);
		assertFalse("the version check leaves HTTPS checking host names", host.httpsDefaultsAcceptAnyHost());
	}

	@Test
	public void aSaveFileRequestReplacesTheConnectTimeout() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		Result connect = init();
		// Runs out any timers the connect started, so that only timers started later can call the
		// connect listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// the register is gone and the Ark no longer answers the request to write it again
		host.register().delete();
		host.ark.uninstall();
		agent.onResume(gesture(new Result()));
		settle();
		// Cleared so the assertions below see only callbacks caused by the save-file request.
		connect.code = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// After 31 seconds nothing has fired, so the connect request's timeout no longer applies;
		// after 60 more seconds the save-file request times out and reports 2 through the connect
		// listener.
		assertNull("the connect request's timeout is gone", connect.code);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, (int) connect.code);
	}

	@Test
	public void showGestureViewStartsTheLockScreen() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		init();
		Result r = new Result();
		agent.showGestureView(gesture(r));
		Intent started = startedGestureScreen();
		assertEquals(GesturesActivity.class.getName(), started.getComponent().getClassName());
		// The extra carries the MD5 of the pattern with an empty key, not the pattern itself.
		assertEquals(new Md5Utils().toMd5(HostFixture.PATTERN, ""), started.getStringExtra("password"));
		assertNull(r.code);
	}

	@Test
	public void showGestureViewWithoutAPasswordReports513() throws Exception {
		com.welmerex.stubs.ArkStandIn.Profile p = host.profile(HostFixture.PASSWORD, 3600 * 1000L);
		p.gesturePattern = null;
		host.ark.login(p);
		init();
		Result r = new Result();
		agent.showGestureView(gesture(r));
		assertEquals(513, (int) r.code);
		// With no gesture password, 513 goes to the listener and no screen starts.
		assertNull(startedGestureScreen());
	}

	@Test
	public void onResumeShowsTheLockScreenOnlyAfterTheInterval() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		init();
		Result r = new Result();
		// Resuming right after a pause falls inside the one-second interval, so no screen starts.
		agent.onPause();
		agent.onResume(gesture(r));
		settle();
		assertNull(startedGestureScreen());

		Thread.sleep(1100); // the register's interval is one second
		agent.onResume(gesture(r));
		// The screen is started only after a background step, so the test waits for it instead of
		// settling for a fixed time.
		HostFixture.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		assertEquals(GesturesActivity.class.getName(), startedGestureScreen().getComponent().getClassName());

		// once the time is cleaned, no pause time is on record and the screen stays shut
		agent.cleanTime();
		agent.onResume(gesture(r));
		settle();
		assertNull(startedGestureScreen());
		assertNull(r.code);
	}

	private static MAMGestureListener gesture(final Result r) {
		return new MAMGestureListener() {
			public void finishCallBack(int code, String message) {
				r.set(code, message, null);
			}
		};
	}
}
