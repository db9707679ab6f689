/*
 * Sets up the agent tests: one server is shared by every fixture in the class loader, while each
 * instance gets a fresh temp directory, its own Ark and a user added to the server with a fixed
 * account, ECID and crypto key. Tests log the Ark in with a profile, then use await to drive the
 * main looper until a Result is done; resetStatic clears static state between tests.
 */
package com.welmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welmerex.stubs.ArkStandIn;
import com.welmerex.stubs.EmpServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.robolectric.RuntimeEnvironment;

/** What a host app and its device hold for the agent tests: the server, the Ark and a logged-in user. */
public class HostFixture {
	public static final String ACCOUNT = "zhangsan";
	public static final String PASSWORD = "secret";
	public static final String ECID = "ec100";
	public static final String ESN = "esn-0001";
	public static final String PATTERN = "14789";

	private static EmpServerStandIn server;

	public final Application app = RuntimeEnvironment.getApplication();
	public final EmpServerStandIn emp = server();
	public final ArkStandIn ark;
	public final File dir;

	public HostFixture() throws Exception {
		dir = Files.createTempDirectory("host").toFile();
		emp.addUser(ACCOUNT, PASSWORD, ECID, "cryptokey-1", dir);
		ark = ArkStandIn.install(app, new File(dir, "ark"));
	}

	/**
	 * The lazy start is synchronized, so the server starts once and later fixtures reuse it
	 * instead of starting one per test.
	 */
	private static synchronized EmpServerStandIn server() {
		if (server == null) {
			server = EmpServerStandIn.start();
		}
		return server;
	}

	/** The user as the Ark holds them, with a token valid for validForMs more milliseconds. */
	public ArkStandIn.Profile profile(String password, long validForMs) {
		ArkStandIn.Profile p = new ArkStandIn.Profile();
		p.account = ACCOUNT;
		p.password = password;
		p.esn = ESN;
		p.ecid = ECID;
		p.ip = emp.getIp();
		p.port = String.valueOf(emp.getPort());
		p.gesturePattern = PATTERN;
		p.gestureInterval = "1";
		p.cryptoKey = "cryptokey-1";
		p.token = "token-from-ark";
		// The timeout is an absolute time in milliseconds, now plus validForMs, so 3600 * 1000
		// gives a token valid for one more hour.
		p.tokenTimeout = String.valueOf(System.currentTimeMillis() + validForMs);
		return p;
	}

	public File register() {
		return ark.registerFile(app.getPackageName());
	}

	/** Whether the process-wide HTTPS defaults take the server's certificate for a host it does not name. */
	public boolean httpsDefaultsAcceptAnyHost() throws Exception {
		// Handshakes with the server's own address through the default socket factory, then asks
		// the default verifier about an unrelated name; true means any host name would pass.
		SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(emp.getIp(), emp.getPort());
		try {
			socket.startHandshake();
			return HttpsURLConnection.getDefaultHostnameVerifier().verify("ark.invalid", socket.getSession());
		} finally {
			socket.close();
		}
	}

	/** Runs the main looper until the condition holds, as the host's main thread would. */
	public static void await(Callable<Boolean> done) throws Exception {
		// The wait is capped at twenty seconds; each round runs every due main-looper message,
		// then sleeps 10 ms so background threads can post more.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Singletons and static flags outlive a test in the same class loader: each test starts as a fresh process. */
	public static void resetStatic(Class<?> type, String field, Object value) throws Exception {
		// getDeclaredField finds only fields declared by that class itself, and setting with a
		// null target works only for static fields.
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A listener's answer. */
	public static class Result {
		public volatile Integer code;
		public volatile String message;
		public volatile String value;

		public void set(int code, String message, String value) {
			this.message = message;
			this.value = value;
			// code is written last because done() reads it: its volatile write makes message and
			// value visible to any thread that sees code set.
			this.code = code;
		}

		public boolean done() {
			return code != null;
		}
	}
}
