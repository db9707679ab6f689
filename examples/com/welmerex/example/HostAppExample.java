package com.welmerex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welmerex.mobiark.mam._ArkMAMAgent;
import com.welmerex.mobiark.mcm.DocumentInfo;
import com.welmerex.mobiark.mcm.FolderInfo;
import com.welmerex.mobiark.mcm.MobileArkMCMAgent;
import com.welmerex.mobiark.mcm.PersonInfo;
import com.welmerex.mobiark.sso_v2._ArkSSOAgent;
import com.welmerex.mobileark.crpto.api.AuthenticationInterface;
import com.welmerex.mobileark.crpto.api.CryptoInterface;
import com.welmerex.mobileark.crpto.api.CryptoSDKManager;
import com.welmerex.stubs.ArkStandIn;
import com.welmerex.stubs.EmpServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's calls into the SDK, with Robolectric as the device. The server and the Ark are the
 * stand-ins in stubs/; every line printed is what the SDK's listener got from them.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
	private final AtomicBoolean answered = new AtomicBoolean();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = Files.createTempDirectory("example").toFile();

		// The device: a server with one user and the latest version of this app, and the Ark with that user logged in.
		EmpServerStandIn server = EmpServerStandIn.start();
		File documents = new File(dir, "documents");
		new File(documents, "合同").mkdirs();
		write(new File(documents, "季度报告.txt"), "第一季度销售额增长12%");
		server.addUser("zhangsan", "secret", "ec100", "k-3f9a2c", documents);
		server.addAppVersion(app.getPackageName(), "1.1.0", "https://127.0.0.1/host-1.1.0.apk", "2048", "修复已知问题");
		ArkStandIn ark = ArkStandIn.install(app, new File(dir, "ark"));
		ArkStandIn.Profile user = new ArkStandIn.Profile();
		user.account = "zhangsan";
		user.password = "secret";
		user.esn = "esn-0001";
		user.ecid = "ec100";
		user.ip = server.getIp();
		user.port = String.valueOf(server.getPort());
		user.gesturePattern = "14789";
		user.gestureInterval = "300";
		user.cryptoKey = "k-3f9a2c";
		user.token = "token-from-ark";
		user.tokenTimeout = "0"; // expired: the SDK fetches a new token from the server
		ark.login(user);

		// sso_v2: connect to the Ark, then get a token
		final _ArkSSOAgent sso = _ArkSSOAgent.getInstance(app);
		sso.initSSOAgent((code, message) -> print("sso_v2 initSSOAgent", code, message));
		await();
		sso.getToken((code, message, token) -> print("sso_v2 getToken", code, message, "token=" + token));
		await();

		// mam: connect, then check this app's version
		_ArkMAMAgent mam = _ArkMAMAgent.getInstance(app);
		mam.initMAMAgent((code, message) -> print("mam initMAMAgent", code, message));
		await();
		mam.checkAppVersion(app.getPackageName(), "1.0.0", "android",
				(code, message, updateFlag, url, size, description) -> print("mam checkAppVersion", code, message,
						"updateflag=" + updateFlag + " url=" + url + " size=" + size + " " + description));
		await();

		// mcm: list the user's root folder by name
		PersonInfo person = new PersonInfo();
		person.setIp(server.getIp());
		person.setPort(String.valueOf(server.getPort()));
		person.setEcid("ec100");
		person.setLoginid("zhangsan");
		person.setPassword("secret");
		new MobileArkMCMAgent(app).getPersonDocumentList(app, person, "-1", MobileArkMCMAgent.NAME_ORDER,
				(code, message, documents1, folders) -> {
					StringBuilder names = new StringBuilder();
					for (DocumentInfo d : documents1) {
						names.append(" document:").append(d.getDocumentname());
					}
					for (FolderInfo f : folders) {
						names.append(" folder:").append(f.getFoldername());
					}
					print("mcm getPersonDocumentList", code, message, names.toString().trim());
				});
		await();

		// crpto: log in to the crypto centre for the key, then encrypt and decrypt a line
		CryptoSDKManager crypto = CryptoSDKManager.getInstance();
		AuthenticationInterface auth = crypto.getAuthenticationInterface(app);
		auth.setServerURL(server.cryptoLoginUrl());
		System.out.println("crpto login: " + auth.login("zhangsan", "secret", "ec100", null, app.getPackageName())
				+ " authstatus=" + auth.getAuthStatus());
		CryptoInterface cipher = crypto.getCryptoInterface();
		byte[] sealed = cipher.encryptData("会议改到周五下午三点".getBytes("UTF-8"));
		System.out.println("crpto encryptData: " + sealed.length + " bytes; decryptData: "
				+ new String(cipher.decryptData(sealed), "UTF-8") + " (version " + crypto.getVersion() + ")");
		server.stop();
	}

	private void print(String call, int code, String message, String... more) {
		System.out.println(call + ": code=" + code + " message=" + message + (more.length > 0 ? " " + more[0] : ""));
		answered.set(true);
	}

	/** The host's main thread: runs the main looper until the listener has answered. */
	private void await() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!answered.getAndSet(false) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
