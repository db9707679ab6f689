/*
 * Tests the crypto SDK's manager and the four interfaces it hands out: byte crypto keyed by
 * setPws, a file manager working in a remembered folder, a server login that installs the centre's
 * key, and a V2 authentication that takes the key from the Ark's register. Every key path ends in
 * the same CryptoInterface. Tests therefore prove a key was installed by encrypting through the
 * manager and decrypting with a separate ACryptoImpl built on the expected key. setUp clears the
 * manager's cached interfaces and the V2 singleton by reflection, and tearDown stops the server if
 * a test started one.
 */
package com.welmerex.mobileark.crpto.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welmerex.mobileark.common.util.EUtils;
import com.welmerex.mobileark.crpto.util.FUtil;
import com.welmerex.stubs.ArkStandIn;
import com.welmerex.stubs.EmpServerStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoSDKManagerTest {

	private static final byte[] PLAIN = "secret document".getBytes();

	private Context context;
	private CryptoSDKManager manager;
	private EmpServerStandIn server;

	/** 宿主实现的两个监听器：记下回调结果 */
	private static class Result implements InitAuthenticationListener, SetCryptoKeyListener {
		/**
		 * code stays null until a callback arrives, which tells "no callback" apart from any
		 * result code.
		 */
		Integer code;

		public void finishCallBack(int resultCode, String resultMessage) {
			code = resultCode;
		}

		/**
		 * Polls up to 200 times. Each round idles the main looper so posted callbacks run, then
		 * sleeps 20 ms so background threads can progress. That gives about 4 s of sleeping before
		 * the test fails with "no callback".
		 */
		int await() throws InterruptedException {
			for (int i = 0; i < 200 && code == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertNotNull("no callback", code);
			return code;
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// 单例在同一个沙箱的各测试间保留：每个测试重新开始
		clear(CryptoSDKManager.class, "fileMInterface", "cryptoInterface", "authenticationInterface",
				"authenticationInterfaceV2");
		clear(AAuthenticationImplV2.class, "mInstance");
		AuthenticationArkConnectReceiver.hasRegister = true;
		manager = CryptoSDKManager.getInstance();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Nulls each named static field through reflection; a wrong name throws NoSuchFieldException
	 * and fails the test in setup.
	 */
	private static void clear(Class<?> c, String... names) throws Exception {
		for (String name : names) {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Test
	public void cryptoInterfaceRoundTripsWithItsKey() {
		final CryptoInterface crypto = manager.getCryptoInterface();
		// Without a key, encryptData throws. After setPws the ciphertext differs from the input
		// and decrypts back with the same key.
		assertThrows(IllegalArgumentException.class, () -> crypto.encryptData(PLAIN));
		crypto.setPws("k1");
		byte[] encrypted = crypto.encryptData(PLAIN);
		assertFalse(Arrays.equals(PLAIN, encrypted));
		assertArrayEquals(PLAIN, crypto.decryptData(encrypted));
	}

	@Test
	public void fileManagerKeepsItsFolderAndFiles() throws Exception {
		// The file manager encrypts with the crypto interface's current key, so the key is set
		// first.
		manager.getCryptoInterface().setPws("k1");
		FileMInterface files = manager.getFileMInterface(context);
		assertTrue(files.createDirectoryPath("work"));
		// Dropping the cached file manager and fetching a new one checks that the folder chosen by
		// createDirectoryPath is stored beyond the instance.
		clear(CryptoSDKManager.class, "fileMInterface");
		files = manager.getFileMInterface(context);
		assertEquals("work", files.getDirectoryPath());

		assertTrue(files.createFile("a.txt"));
		assertTrue(files.encryptDataWriteToFile("b.dat", PLAIN));
		assertFalse("exists already", files.encryptDataWriteToFile("b.dat", PLAIN));
		assertArrayEquals(PLAIN, files.dataFromEncryptedFile("b.dat"));
		// readFile returns the bytes on disk, which are ciphertext, while dataFromEncryptedFile
		// decrypts them.
		assertFalse(Arrays.equals(PLAIN, files.readFile("b.dat")));
		assertEquals(Arrays.asList("a.txt", "b.dat"), names(files));

		assertTrue(files.renameFile("a.txt", "c.txt"));
		// Renaming a name that no longer exists returns false.
		assertFalse("gone", files.renameFile("a.txt", "d.txt"));
		assertTrue(files.deleteFileAtPath("b.dat"));
		assertEquals(Arrays.asList("c.txt"), names(files));

		File src = new File(context.getFilesDir(), "src.bin");
		File dest = new File(context.getFilesDir(), "dest.bin");
		FUtil.writeByteArrayToFile(src, PLAIN);
		// copyFileItemToPath takes full paths rather than names in the manager's folder, and
		// copies bytes unchanged; a missing source gives false.
		assertTrue(files.copyFileItemToPath(src.getPath(), dest.getPath()));
		assertArrayEquals(PLAIN, FUtil.readFileToByteArray(dest));
		assertFalse(files.copyFileItemToPath(new File(context.getFilesDir(), "none").getPath(), dest.getPath()));
	}

	@Test
	public void fileManagerRoundTripsFilesLargerThanOneBlock() throws Exception {
		manager.getCryptoInterface().setPws("k1");
		FileMInterface files = manager.getFileMInterface(context);
		files.createDirectoryPath("big");
		// 1024*1024*3/2 = 1572864 bytes of random data, with fixed seed 1 so any failure repeats.
		byte[] data = new byte[1024 * 1024 * 3 / 2];
		new Random(1).nextBytes(data);
		File src = new File(context.getFilesDir(), "report.bin");
		FUtil.writeByteArrayToFile(src, data);

		// The out folder does not exist yet, so encryFile and decryptFile must create parent
		// folders.
		File enc = new File(context.getFilesDir(), "out/report.enc");
		File dec = new File(context.getFilesDir(), "out/report.dec");
		assertTrue(files.encryFile(src.getPath(), enc.getPath()));
		assertTrue(files.decryptFile(enc.getPath(), dec.getPath()));
		assertArrayEquals(data, FUtil.readFileToByteArray(dec));

		// The one-argument encryFile leaves src encrypted in place. decryptFile then writes the
		// plaintext to a new file under the cache dir and returns that path.
		assertTrue(files.encryFile(src.getPath()));
		String plainPath = files.decryptFile(src.getPath());
		assertTrue("kept out of shared storage", plainPath.startsWith(context.getCacheDir().getPath()));
		assertArrayEquals(data, FUtil.readFileToByteArray(new File(plainPath)));

		String copied = files.copyFile(src.getPath());
		assertArrayEquals(data, files.readFile(copied));
	}

	@Test
	public void fileManagerReportsFilesItCouldNotEncryptOrDecrypt() throws Exception {
		FileMInterface files = manager.getFileMInterface(context);
		File src = new File(context.getFilesDir(), "plain.txt");
		FUtil.writeByteArrayToFile(src, PLAIN);
		assertFalse("no key yet", files.encryFile(src.getPath()));
		manager.getCryptoInterface().setPws("k1");
		assertTrue(files.encryFile(src.getPath()));
		manager.getCryptoInterface().setPws("k2");
		// The file was encrypted under k1, so decrypting with k2 is reported as null.
		assertNull("wrong key", files.decryptFile(src.getPath()));
	}

	@Test
	public void loginSetsTheServerKeyAndLogoutClearsTheLogin() throws Exception {
		server = EmpServerStandIn.start();
		// centreKey is what the centre hands out on login, as the decryption below confirms.
		server.addUser("alice", "pw", "ec1", "centreKey", context.getFilesDir());
		AuthenticationInterface auth = manager.getAuthenticationInterface(context);
		auth.setServerURL(server.cryptoLoginUrl());

		assertTrue(auth.login("alice", "pw", "ec1", null, context.getPackageName()));
		// Auth status 1 after login and 0 after logout.
		assertEquals(1, auth.getAuthStatus());
		byte[] encrypted = manager.getCryptoInterface().encryptData(PLAIN);
		assertArrayEquals(PLAIN, new ACryptoImpl("centreKey").decryptData(encrypted));
		// login also stores local_encrykey in preferences, and logout removes it.
		assertNotNull(EUtils.getPreference(context, "local_encrykey", null));

		assertTrue(auth.logout("alice", "pw"));
		assertEquals(0, auth.getAuthStatus());
		assertNull(EUtils.getPreference(context, "local_encrykey", null));
	}

	@Test
	public void loginFailsOnWrongPasswordOrNoServer() {
		server = EmpServerStandIn.start();
		server.addUser("alice", "pw", "ec1", "centreKey", context.getFilesDir());
		AuthenticationInterface auth = manager.getAuthenticationInterface(context);
		assertFalse("no server URL", auth.login("alice", "pw", "ec1", null, context.getPackageName()));
		auth.setServerURL(server.cryptoLoginUrl());
		assertFalse(auth.login("alice", "wrong", "ec1", null, context.getPackageName()));
		// A rejected login leaves status 0 and no key, so encryption still throws.
		assertEquals(0, auth.getAuthStatus());
		assertThrows(IllegalArgumentException.class, () -> manager.getCryptoInterface().encryptData(PLAIN));

		// a URL the centre does not serve: each error reply gives its connection back, so none waits for one
		auth.setServerURL(server.cryptoLoginUrl() + "/none");
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			assertFalse(auth.login("alice", "pw", "ec1", null, context.getPackageName()));
		}
		// The 10 s bound covers all three attempts together.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void authenticationV2TakesTheKeyFromTheArkRegister() throws Exception {
		// The Ark lives in a folder under the app's files dir and starts with nobody logged in.
		ArkStandIn ark = ArkStandIn.install(context, new File(context.getFilesDir(), "ark"));
		ark.login(profile("arkKey"));
		AuthenticationInterfaceV2 auth = manager.getAuthenticationInterfaceV2(context);

		Result init = new Result();
		auth.initInterface(init);
		assertEquals(0, init.await());

		// 注册文件尚不存在：先请Ark写文件，再读取
		assertFalse(ark.registerFile(context.getPackageName()).exists());
		Result key = new Result();
		// setCryptoKey installs the register's cryptokey as the crypto interface's key, so data
		// encrypted through the manager decrypts with arkKey.
		auth.setCryptoKey(key);
		assertEquals(0, key.await());
		byte[] encrypted = manager.getCryptoInterface().encryptData(PLAIN);
		assertArrayEquals(PLAIN, new ACryptoImpl("arkKey").decryptData(encrypted));
		// Advancing the main looper by 91 s runs any pending delayed work; init.code staying 0
		// shows init's reply was not replaced by a later time-out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		assertEquals("the Ark answered: no time-out later", 0, (int) init.code);

		// 文件已存在：直接读取新的秘钥
		ark.login(profile("newKey"));
		key = new Result();
		auth.setCryptoKey(key);
		assertEquals(0, key.await());
		assertArrayEquals(PLAIN, new ACryptoImpl("newKey").decryptData(manager.getCryptoInterface().encryptData(PLAIN)));

		// 注册文件不见了，Ark也不再应答：超时报给setCryptoKey的回调
		ark.registerFile(context.getPackageName()).delete();
		ark.uninstall();
		key = new Result();
		auth.setCryptoKey(key);
		// These idle rounds let the work setCryptoKey started run before the clock jumps. The 91 s
		// advance then delivers -1 to setCryptoKey's callback, while init keeps its earlier 0.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		assertEquals(-1, key.await());
		assertEquals(0, (int) init.code);
	}

	@Test
	public void authenticationV2FailsWithoutArkLoginOrInit() throws Exception {
		AuthenticationInterfaceV2 auth = manager.getAuthenticationInterfaceV2(context);
		Result key = new Result();
		auth.setCryptoKey(key);
		// code is read without await, so setCryptoKey before init must call back synchronously
		// with -1.
		assertEquals("before init", -1, (int) key.code);

		Result init = new Result();
		auth.initInterface(init);
		assertEquals("no Ark", -1, init.await());

		ArkStandIn.install(context, new File(context.getFilesDir(), "ark"));
		init = new Result();
		auth.initInterface(init);
		assertEquals("nobody logged in to the Ark", -1, init.await());
	}

	@Test
	public void versionIsTheSdkVersion() {
		assertEquals("3.2.0", manager.getVersion());
	}

	/**
	 * Only file names, sorted, so the asserts don't depend on the order the listing comes in.
	 */
	private static List<String> names(FileMInterface files) {
		List<String> names = new ArrayList<String>();
		for (File f : files.getFileList()) {
			names.add(f.getName());
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * The same alice/pw/ec1 account for each V2 test, differing only in crypto key. Other fields
	 * stay null and become empty elements in the register.
	 */
	private static ArkStandIn.Profile profile(String cryptoKey) {
		ArkStandIn.Profile p = new ArkStandIn.Profile();
		p.account = "alice";
		p.password = "pw";
		p.ecid = "ec1";
		p.cryptoKey = cryptoKey;
		return p;
	}
}
