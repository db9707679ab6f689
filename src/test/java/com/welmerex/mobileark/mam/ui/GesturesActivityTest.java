/*
 * Drives the gesture lock screen end to end. setUp logs into the Ark, connects the MAM agent,
 * calls showGestureView, builds GesturesActivity from the intent that call started and finds its
 * GestureView. Tests draw patterns by sending touch events to that view, then read the outcome
 * from the listener's Result, the tip text and the colours the view paints.
 */
package com.welmerex.mobileark.mam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.welmerex.HostFixture;
import com.welmerex.HostFixture.Result;
import com.welmerex.mobiark.mam.MAMArkConnectReceiver;
import com.welmerex.mobiark.mam._ArkMAMAgent;
import com.welmerex.mobiark.mam.util.MAMFileUtil;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.mam.MAMGestureListener;
import com.welmerex.mobileark.mam.MAMStatusListener;
import com.welmerex.mobileark.mam.ui.widget.GestureView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesturesActivityTest {
	/**
	 * ARGB colour the view paints points with after a wrong pattern; the tests detect the error
	 * state by it.
	 */
	private static final int ERROR_COLOR = 0xffff695e;

	private HostFixture host;
	private _ArkMAMAgent agent;
	private final Result gesture = new Result();
	private GesturesActivity activity;
	private GestureView view;

	/** A connected agent whose showGestureView has opened the lock screen. */
	@Before
	public void setUp() throws Exception {
		// Static agent and receiver state are reset so each test starts unconnected.
		HostFixture.resetStatic(_ArkMAMAgent.class, "mInstance", null);
		HostFixture.resetStatic(MAMArkConnectReceiver.class, "type", 0);
		host = new HostFixture();
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		agent = _ArkMAMAgent.getInstance(host.app);
		final Result connect = new Result();
		agent.initMAMAgent(new MAMStatusListener() {
			public void finishCallBack(int code, String message) {
				connect.set(code, message, null);
			}
		});
		HostFixture.await(connect::done);
		assertEquals(0, (int) connect.code);
		agent.showGestureView(new MAMGestureListener() {
			public void finishCallBack(int code, String message) {
				gesture.set(code, message, null);
			}
		});
		// showGestureView starts the activity by intent; Robolectric records that intent, and
		// building from it gives the activity the extras the agent set.
		activity = Robolectric.buildActivity(GesturesActivity.class, shadowOf(host.app).getNextStartedActivity())
				.setup().get();
		view = (GestureView) activity.findViewById(Utils.getResourcesIdentifier(activity, "R.id.gesture_view"));
	}

	/** Touches the points of the pattern one after another, as a finger does, and lifts. */
	private void draw(String pattern) {
		// Points sit on a 3x3 grid in a centred square whose side is the view's shorter dimension.
		// Digits 1-9 map row by row to cells 0-8: '6' gives p=5, column 5%3=2, row 5/3=1, the
		// right cell of the middle row. The loop runs one step past the last digit to send
		// ACTION_UP at the last point, with events 20 ms apart.
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= pattern.length(); i++) {
			int p = pattern.charAt(Math.min(i, pattern.length() - 1)) - '1';
			float x = (view.getWidth() - 3 * cell) / 2 + cell * (p % 3 + 0.5f);
			float y = (view.getHeight() - 3 * cell) / 2 + cell * (p / 3 + 0.5f);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pattern.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
		}
	}

	/** The colours the view paints its points with. */
	private Set<Integer> colours() {
		final Set<Integer> colours = new HashSet<Integer>();
		// A Canvas that records each circle's paint colour instead of drawing, so one draw pass
		// reveals the colours in use.
		view.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		return colours;
	}

	private String string(String name) {
		return activity.getString(Utils.getResourcesIdentifier(activity, name));
	}

	@Test
	public void rightPatternUnlocks() throws Exception {
		// onPause makes readTime report a positive value; a right pattern sets it back to -1,
		// reports 0 and finishes the activity.
		agent.onPause();
		assertTrue(MAMFileUtil.readTime(host.app, agent.registerPath) > 0);
		draw(HostFixture.PATTERN);
		assertEquals(0, (int) gesture.code);
		assertEquals(-1L, (long) MAMFileUtil.readTime(host.app, agent.registerPath));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPatternsWarnThenTheFifthLogsOut() throws Exception {
		TextView tip = (TextView) activity.findViewById(Utils.getResourcesIdentifier(activity, "R.id.tv_gesture_tip"));
		// After the first wrong pattern the tip counts 4 tries left and gets an animation. The
		// error colour clears within a second of looper time, and no callback fires yet.
		draw("123");
		assertEquals(string("R.string.more_watch_tip") + 4 + string("R.string.more_watch_ci"), tip.getText().toString());
		assertNotNull(tip.getAnimation());
		assertTrue(colours().contains(ERROR_COLOR));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(colours().contains(ERROR_COLOR));
		assertNull(gesture.code);
		assertFalse(activity.isFinishing());

		// Four more make five wrong patterns. The agent then reports 514 with the
		// gesture_password_wrong text, and the register file disappears asynchronously, hence the
		// wait.
		for (int i = 0; i < 4; i++) {
			draw("123");
		}
		HostFixture.await(() -> gesture.done() && !host.register().exists());
		assertEquals(514, (int) gesture.code);
		assertEquals(string("R.string.gesture_password_wrong"), gesture.message);
	}
}
