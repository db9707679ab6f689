/*
 * Tests the first SSO agent. It asks the Ark by broadcast for login name, ecid and token, and
 * fills status, message and params on the host's SSOConnectStatusListener before calling
 * finishCallBack. setUp clears the maObject singleton, and connect waits until finishCallBack has
 * fired.
 */
package com.welmerex.mobileark.sso;

import static org.junit.Assert.assertEquals;

import com.welmerex.HostFixture;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileArkSSOAgentTest {
	private HostFixture host;

	/** What a host's listener reads in its finishCallBack. */
	private static class HostListener extends SSOConnectStatusListener {
		/**
		 * Volatile so that the await loop on the test thread sees the write from the callback.
		 */
		volatile boolean finished;

		@Override
		public void finishCallBack() {
			finished = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		HostFixture.resetStatic(MobileArkSSOAgent.class, "maObject", null);
		host = new HostFixture();
	}

	private HostListener connect() throws Exception {
		final HostListener listener = new HostListener();
		MobileArkSSOAgent.getInstance().startConnectSSO(host.app, listener);
		HostFixture.await(() -> listener.finished);
		return listener;
	}

	@Test
	public void startConnectSSOHandsOnTheArksParameters() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		HostListener listener = connect();
		assertEquals("0", listener.status);
		HashMap<String, String> params = listener.params;
		assertEquals(HostFixture.ACCOUNT, params.get("loginname"));
		assertEquals(HostFixture.ECID, params.get("ecid"));
		assertEquals("token-from-ark", params.get("token"));
	}

	@Test
	public void aHostThatKeepsTheAgentCanConnectAgain() throws Exception {
		host.ark.login(host.profile(HostFixture.PASSWORD, 3600 * 1000L));
		MobileArkSSOAgent agent = MobileArkSSOAgent.getInstance();
		// Two rounds on one kept instance: a second startConnectSSO must still work after the
		// first has completed.
		for (int i = 0; i < 2; i++) {
			final HostListener listener = new HostListener();
			agent.startConnectSSO(host.app, listener);
			HostFixture.await(() -> listener.finished);
			assertEquals("0", listener.status);
		}
	}

	@Test
	public void startConnectSSOFailsWithoutTheArk() throws Exception {
		host.ark.uninstall();
		HostListener listener = connect();
		// Without the Ark the status is "-1", with the message "cannot start, connecting to
		// MobileArk failed!".
		assertEquals("-1", listener.status);
		assertEquals("无法启动，连接MobileArk失败！", listener.message);
	}
}
