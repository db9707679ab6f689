/*
 * Runs the SSO agent against the Ark that HostFixture installs under Robolectric. Each test logs a
 * profile into the Ark, runs initSSOAgent, then asks for the token or a parameter and checks the
 * code and value its listener receives. The helpers init, token and param wrap the listener-based
 * calls and block in HostFixture.await until the callback has filled a Result, so tests read them
 * like synchronous calls. setUp clears the agent singleton and two static receiver flags, so no
 * state carries from one test to the next. Without an init and a login, a token request answers 3.
 */
package com.welmerex.mobiark.sso_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welmerex.HostFixture;
import com.welmerex.HostFixture.Result;
import com.welmerex.mobiark.sso_v2.util.DomElement;
import com.welmerex.mobiark.sso_v2.util.DomParser;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.sso_v2.GetParamListener;
import com.welmerex.mobileark.sso_v2.GetTokenListener;
import com.welmerex.mobileark.sso_v2.SSOStatusListener;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArkSSOAgentTest {
	private static final long HOUR = 3600 * 1000L;

	private HostFixture host;
	private _ArkSSOAgent agent;

	@Before
	public void setUp() throws Exception {
		// The agent singleton and the receiver flags are static, so they would outlive a single
		// test. Clearing mInstance makes getInstance build a fresh agent, and both receiver flags
		// are set to true before it does.
		HostFixture.resetStatic(_ArkSSOAgent.class, "mInstance", null);
		HostFixture.resetStatic(SsoArkConnectReceiver.class, "hasRegister", true);
		HostFixture.resetStatic(SsoArkConnectReceiver.class, "hasSetting", true);
		host = new HostFixture();
		agent = _ArkSSOAgent.getInstance(host.app);
	}

	/**
	 * Runs initSSOAgent and waits until its listener has reported. The Result carries only code
	 * and message; its value stays null.
	 */
	private Result init() throws Exception {
		final Result r = new Result();
		agent.initSSOAgent(new SSOStatusListener() {
			public void finishCallBack(int code, String message) {
				r.set(code, message, null);
			}
		});
		HostFixture.await(r::done);
		return r;
	}

	private Result token() throws Exception {
		final Result r = new Result();
		agent.getToken(new GetTokenListener() {
			public void finishCallBack(int code, String message, String token) {
				r.set(code, message, token);
			}
		});
		HostFixture.await(r::done);
		return r;
	}

	private Result param(String key) throws Exception {
		final Result r = new Result();
		agent.getParam(key, new GetParamListener() {
			public void finishCallBack(int code, String message, String value) {
				r.set(code, message, value);
			}
		});
		HostFixture.await(r::done);
		return r;
	}

	/**
	 * Decrypts the register file the Ark wrote for this package, using the HEX/PWD pair the Ark
	 * holds for that package name, and parses it into an XML root whose children (token,
	 * tokentimeout) the tests read. It throws while the file is absent or not fully written.
	 */
	private DomElement registerXml() throws Exception {
		String text = new String(Files.readAllBytes(host.register().toPath()), "UTF-8");
		String pkg = host.app.getPackageName();
		return DomParser.parseXmlText(KAesUtil.getInstance(host.ark.hex(pkg), host.ark.pwd(pkg)).decrypt(text));
	}

	@Test
	public void initConnectsToTheArk() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, HOUR));
		assertEquals(0, (int) init().code);
		// After a successful init the agent keeps the Ark's register path, which must be the very
		// file the host reports.
		assertEquals(host.register().getAbsolutePath(), agent.registerPath);
	}

	@Test
	public void initReportsEachFailure() throws Exception {
		// Each step removes one more precondition: first no login (5, with 未登录, "not logged in"),
		// then no Ark package (1), then also no network. Because that last case answers 4 while
		// the Ark is still missing, the network check takes priority over the Ark check.
		Result notLoggedIn = init();
		assertEquals(5, (int) notLoggedIn.code);
		assertTrue(notLoggedIn.message.contains("未登录"));

		host.ark.uninstall();
		assertEquals(1, (int) init().code);

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(4, (int) init().code);
	}

	@Test
	public void getTokenAsksTheArkForAMissingRegisterAndReadsIt() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, HOUR));
		init();
		// init alone does not create the register, so getToken has to ask the Ark to write it and
		// then read the token from it.
		assertFalse(host.register().exists());
		Result r = token();
		assertEquals(0, (int) r.code);
		assertEquals("token-from-ark", r.value);
	}

	@Test
	public void getTokenRefreshesAnExpiredTokenAndWritesItBack() throws Exception {
		// The lifetime is in seconds (the check below multiplies it by 1000). Together with an
		// already expired profile token, it makes getToken fetch a new token.
		host.emp.setTokenLifetime(600);
		host.ark.login(host.profile(HostFixture.PASSWORD, -1000));
		init();
		// before and after bracket the refresh, so tokentimeout (epoch milliseconds) must lie in
		// [before+600000, after+600000]. For example, with before=1000000 and after=1000050 it
		// must fall between 1600000 and 1600050.
		long before = System.currentTimeMillis();
		Result r = token();
		long after = System.currentTimeMillis();
		assertEquals(0, (int) r.code);
		assertNotEquals("token-from-ark", r.value);

		// the register is written back on a background thread
		HostFixture.await(() -> {
			// Each poll decrypts the whole file again; any exception counts as not yet written and
			// the poll repeats.
			try {
				return r.value.equals(registerXml().selectChildNode("token").getText());
			} catch (Exception partlyWritten) {
				return false;
			}
		});
		DomElement register = registerXml();
		long timeout = Long.parseLong(register.selectChildNode("tokentimeout").getText());
		assertTrue(timeout >= before + 600 * 1000L && timeout <= after + 600 * 1000L);
		// the refreshed token now comes from the register
		assertEquals(r.value, token().value);
		assertFalse("the token call leaves HTTPS checking host names", host.httpsDefaultsAcceptAnyHost());
	}

	@Test
	public void aRegisterWithoutTokenTimeoutGetsANewToken() throws Exception {
		com.welmerex.stubs.ArkStandIn.Profile p = host.profile(HostFixture.PASSWORD, HOUR);
		// A null tokenTimeout is written as an empty tokentimeout element, which the agent treats
		// as a token needing renewal.
		p.tokenTimeout = null;
		host.ark.login(p);
		init();
		Result r = token();
		assertEquals(0, (int) r.code);
		assertNotEquals("token-from-ark", r.value);

		// Logging in again rewrites the existing register with the profile's token and empty
		// timeout, so the synchronous call must renew as well.
		host.ark.login(p);
		// The no-argument getToken answers at once with a JSON string holding resultcode and
		// secrettoken.
		JSONObject sync = new JSONObject(agent.getToken());
		assertEquals(0, sync.getInt("resultcode"));
		assertNotEquals("token-from-ark", sync.getString("secrettoken"));
	}

	@Test
	public void getTokenFailures() throws Exception {
		assertEquals(3, (int) token().code);

		// A wrong password with an expired token makes the renewal fail with 257.
		host.ark.login(host.profile("wrong-password", -1000));
		init();
		Result wrong = token();
		assertEquals(257, (int) wrong.code);
		// the clean request logged the user out of the Ark
		HostFixture.await(() -> !host.register().exists());
	}

	@Test
	public void syncGetTokenAnswersJson() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, HOUR));
		init();
		// token() first has the Ark write the register, which init alone does not, so the
		// synchronous call can read it.
		token();
		JSONObject valid = new JSONObject(agent.getToken());
		assertEquals(0, valid.getInt("resultcode"));
		assertEquals("token-from-ark", valid.getString("secrettoken"));

		host.emp.setTokenLifetime(600);
		host.ark.login(host.profile(HostFixture.PASSWORD, -1000));
		JSONObject refreshed = new JSONObject(agent.getToken());
		assertEquals(0, refreshed.getInt("resultcode"));
		// Unlike the asynchronous case, the synchronous refresh is expected in the register right
		// away, with no polling.
		assertEquals(refreshed.getString("secrettoken"), registerXml().selectChildNode("token").getText());

		host.ark.login(host.profile("wrong-password", -1000));
		JSONObject wrong = new JSONObject(agent.getToken());
		assertEquals(257, wrong.getInt("resultcode"));
	}

	@Test
	public void getParamReadsSettingAndRegister() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, HOUR));
		init();
		// ecid comes from the setting file's ec element; loginname and esn come from the
		// register's account and esn elements.
		assertEquals(HostFixture.ECID, param("ecid").value);
		assertEquals(HostFixture.ACCOUNT, param("loginname").value);
		assertEquals(HostFixture.ESN, param("esn").value);
	}

	@Test
	public void cleanArkLoginInfoLogsOutOfTheArk() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, HOUR));
		init();
		assertEquals(0, (int) token().code);
		// The clean request makes the Ark log out and delete the files asynchronously, hence the
		// wait; afterwards token() sees no login and answers 5.
		agent.cleanArkLoginInfo();
		HostFixture.await(() -> !host.register().exists());
		assertEquals(5, (int) token().code);
	}
}
