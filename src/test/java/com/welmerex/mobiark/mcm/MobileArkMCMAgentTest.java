package com.welmerex.mobiark.mcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welmerex.mobiark.mcm.http.MCMDocUploadCallback;
import com.welmerex.mobiark.mcm.http.MCMHttpFileUploadPost;
import com.welmerex.mobiark.mcm.http.event.MCMDocUploadEvent;
import com.welmerex.mobiark.mcm.model.MCMDocUploadItem;
import com.welmerex.stubs.EmpServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mcm calls as a host app makes them, against the EMP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileArkMCMAgentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EmpServerStandIn server;
	private Context context;
	private MobileArkMCMAgent agent;
	private File root;
	private final Calls calls = new Calls();

	/** Records every callback the agent makes, on the main thread. */
	static class Calls implements PersonDocumentListListener, DocDownloadUrlOrPreviewUrlListener, FileUploadListener {
		final List<Object[]> list = new ArrayList<Object[]>();

		public void finishCallBack(int result, String message, List<DocumentInfo> documents, List<FolderInfo> folders) {
			list.add(new Object[] { result, message, documents, folders });
		}

		public void finishCallBack(int result, String message, String url, List<String> previewUrls) {
			list.add(new Object[] { result, message, url, previewUrls });
		}

		public void finishCallBack(int result, String message, int progress) {
			list.add(new Object[] { result, message, progress });
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		root = tmp.newFolder("docs");
		// Ages and sizes run in opposite directions so that each order gives a different list: c
		// is the newest and smallest, b the oldest and largest.
		long now = System.currentTimeMillis();
		write(new File(root, "a.txt"), bytes(2048), now - 20000);
		write(new File(root, "b.txt"), bytes(3072), now - 40000);
		write(new File(root, "c.txt"), bytes(1024), now);
		new File(root, "sub").mkdir();
		server = EmpServerStandIn.start();
		server.addUser("alice", "secret", "ec1", "key1", root);
		agent = new MobileArkMCMAgent(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsFolderInTimeSizeAndNameOrder() {
		// Time order is newest first (c now, a 20 s old, b 40 s old); size order is largest first
		// (3072, 2048, 1024); name order is alphabetical.
		assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), listNames(MobileArkMCMAgent.TIME_ORDER));
		assertEquals(Arrays.asList("b.txt", "a.txt", "c.txt"), listNames(MobileArkMCMAgent.SIZE_ORDER));
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), listNames(MobileArkMCMAgent.NAME_ORDER));
		@SuppressWarnings("unchecked")
		List<FolderInfo> folders = (List<FolderInfo>) last()[3];
		assertEquals(1, folders.size());
		assertEquals("sub", folders.get(0).getFolderid());
		assertEquals("sub", folders.get(0).getFoldername());
	}

	@Test
	public void listFailsWithServerMessageForWrongLoginOrUnknownFolder() {
		agent.getPersonDocumentList(context, person("wrong"), "-1", MobileArkMCMAgent.NAME_ORDER, calls);
		// A wrong password or an unknown folder gives -1 with the server's own message, and the
		// document list comes back empty rather than null.
		assertCall(await(1), -1, "wrong login");
		agent.getPersonDocumentList(context, person("secret"), "nope", MobileArkMCMAgent.NAME_ORDER, calls);
		assertCall(await(2), -1, "no such folder nope");
		assertTrue(((List<?>) last()[2]).isEmpty());
	}

	@Test
	public void downloadUrlServesTheDocumentAndPreviewGivesUrls() throws Exception {
		// Type "1" asks for a download URL and returns no previews; type "2" returns no URL and
		// one preview URL; both must serve a.txt's exact bytes.
		agent.getDocDownloadUrlOrPreviewUrl(context, person("secret"), "a.txt", "1", calls);
		Object[] call = await(1);
		assertEquals(0, call[0]);
		assertTrue(((List<?>) call[3]).isEmpty());
		assertArrayEquals(Files.readAllBytes(new File(root, "a.txt").toPath()), fetch((String) call[2]));

		agent.getDocDownloadUrlOrPreviewUrl(context, person("secret"), "a.txt", "2", calls);
		call = await(2);
		assertEquals(0, call[0]);
		assertNull(call[2]);
		assertEquals(1, ((List<?>) call[3]).size());
		assertArrayEquals(Files.readAllBytes(new File(root, "a.txt").toPath()), fetch((String) ((List<?>) call[3]).get(0)));
	}

	@Test
	public void uploadsNewFileWithProgressThenSuccess() throws Exception {
		File file = tmp.newFile("new.bin");
		byte[] data = bytes(50000);
		write(file, data, System.currentTimeMillis());
		agent.fileUpload(context, person("secret"), file.getPath(), "-1", calls);
		awaitUploadEnd();
		// An upload reports 1 while sending and ends with 0 and progress 100; the server's copy
		// must match byte for byte.
		assertEquals(1, calls.list.get(0)[0]);
		assertCall(last(), 0, "上传成功");
		assertEquals(100, last()[2]);
		assertArrayEquals(data, Files.readAllBytes(new File(root, "new.bin").toPath()));
	}

	@Test
	public void uploadsAnEmptyFile() throws Exception {
		File file = tmp.newFile("empty.txt");
		agent.fileUpload(context, person("secret"), file.getPath(), "-1", calls);
		awaitUploadEnd();
		assertCall(last(), 0, "上传成功");
		// A zero-byte file still uploads and creates an empty file on the server.
		assertEquals(0, new File(root, "empty.txt").length());
	}

	@Test
	public void documentPartThatNeverReachesTheServerIsReportedAsFailed() throws Exception {
		File file = tmp.newFile("lost.bin");
		write(file, bytes(1000), System.currentTimeMillis());
		PersonInfo person = person("secret");
		// a path that is not a file makes no request: the call only stores the listener
		agent.fileUpload(context, person, file.getPath() + ".none", "-1", calls);
		// the server answered the index check with "go on from 1", then went away
		server.stop();
		MCMDocUploadEvent check = new MCMDocUploadEvent(person);
		check.setFilePath(file.getPath());
		check.setType(MCMHttpFileUploadPost.type_checkIndex);
		check.setFoldertype("2");
		check.setFolderid("-1");
		check.setFoldername("");
		BasicHttpResponse goOn = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		goOn.setEntity(new StringEntity("{\"resultcode\":\"1\",\"resultmessage\":\"go on\",\"index\":\"1\"}"));
		// Giving the callback a check result of code 1 and index 1 makes it send the document
		// part; with the server stopped that send fails and must end as -1.
		new MCMDocUploadCallback(context, check, new MCMDocUploadItem(), person, agent).onSuccess(goOn);
		awaitUploadEnd();
		assertCall(last(), -1, "上传失败");
	}

	@Test
	public void uploadResumesFromTheIndexTheServerHolds() throws Exception {
		File file = tmp.newFile("big.bin");
		byte[] data = bytes(10000);
		write(file, data, System.currentTimeMillis());
		// an earlier upload that stopped after 6000 bytes, kept by the server as its partial file
		write(new File(root, "big.bin.part"), Arrays.copyOf(data, 6000), System.currentTimeMillis());
		agent.fileUpload(context, person("secret"), file.getPath(), "-1", calls);
		awaitUploadEnd();
		// With 6000 of 10000 bytes already held, the first report is 1 with progress 60; the
		// finished file must be complete and the part file removed.
		assertEquals(Arrays.asList(1, 60), Arrays.asList(calls.list.get(0)[0], calls.list.get(0)[2]));
		assertEquals(0, last()[0]);
		assertArrayEquals(data, Files.readAllBytes(new File(root, "big.bin").toPath()));
		assertFalse(new File(root, "big.bin.part").exists());
	}

	@Test
	public void uploadOfExistingNameFailsAndNonFileMakesNoRequest() throws Exception {
		File dir = tmp.newFolder("up");
		File file = new File(dir, "a.txt");
		write(file, bytes(100), System.currentTimeMillis());
		agent.fileUpload(context, person("secret"), file.getPath(), "-1", calls);
		awaitUploadEnd();
		assertCall(last(), -1, "a.txt already exists");
		// A name already in the folder fails with the server's message, and the server's a.txt
		// keeps its 2048 bytes.
		assertEquals(2048, new File(root, "a.txt").length());

		calls.list.clear();
		agent.fileUpload(context, person("secret"), dir.getPath(), "-1", calls);
		agent.fileUpload(context, person("secret"), new File(dir, "missing.txt").getPath(), "-1", calls);
		// A directory and a missing path are expected to produce no callback at all; half a second
		// of idling gives any stray callback time to arrive.
		for (int i = 0; i < 50; i++) {
			idle(10);
		}
		assertTrue(calls.list.isEmpty());
		assertFalse(new File(root, "up").exists());
	}

	private PersonInfo person(String password) {
		PersonInfo p = new PersonInfo();
		p.setIp(server.getIp());
		p.setPort(String.valueOf(server.getPort()));
		p.setEcid("ec1");
		p.setLoginid("alice");
		p.setPassword(password);
		return p;
	}

	/**
	 * Lists the root folder in the given order and returns the document names in the order
	 * received.
	 */
	private List<String> listNames(int order) {
		int before = calls.list.size();
		agent.getPersonDocumentList(context, person("secret"), "-1", order, calls);
		// Waits for exactly one more callback than before, so listings made earlier in the same
		// test do not count.
		Object[] call = await(before + 1);
		assertEquals(0, call[0]);
		List<String> names = new ArrayList<String>();
		for (Object doc : (List<?>) call[2]) {
			names.add(((DocumentInfo) doc).getDocumentname());
		}
		return names;
	}

	private Object[] last() {
		return calls.list.get(calls.list.size() - 1);
	}

	private static void assertCall(Object[] call, int result, String message) {
		assertEquals(result, call[0]);
		assertEquals(message, call[1]);
	}

	/** Runs the main looper until the agent has made count callbacks; returns the last. */
	private Object[] await(int count) {
		// At most 2000 rounds of 10 ms, about 20 s; the count must then match exactly, so an extra
		// callback also fails.
		for (int i = 0; i < 2000 && calls.list.size() < count; i++) {
			idle(10);
		}
		assertEquals(count, calls.list.size());
		return last();
	}

	/** Runs the main looper until an upload callback other than "uploading" (1) arrives. */
	private void awaitUploadEnd() {
		// Progress callbacks carry 1, so waiting goes on while the list is empty or the latest
		// entry is still 1.
		for (int i = 0; i < 2000 && (calls.list.isEmpty() || (Integer) last()[0] == 1); i++) {
			idle(10);
		}
		assertTrue(calls.list.size() > 0 && (Integer) last()[0] != 1);
	}

	private static void idle(long millis) {
		// Idles before sleeping, so messages posted during the sleep run in the next round.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole body at a URL the agent returned, checking that the server really serves it.
	 */
	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	private static byte[] bytes(int size) {
		byte[] data = new byte[size];
		// Seeded with the size, so equal sizes always give the same bytes.
		new Random(size).nextBytes(data);
		return data;
	}

	private static void write(File file, byte[] data, long modified) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		// Set after writing, since the write itself stamps the current time; the listings' time
		// order rests on these values.
		file.setLastModified(modified);
	}
}
