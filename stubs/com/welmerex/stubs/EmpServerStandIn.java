/*
 * Stand-in for the EMP server (/client), the upload server (/clientupload) and the crypto centre
 * (/crypto/login) that the SDK talks to over HTTPS. Test code only: one small HTTPS server on
 * 127.0.0.1 whose answers are all computed from the request and the data its starter hands it.
 */
package com.welmerex.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmpServerStandIn implements HttpHandler {

	/** System property holding the keystore path, so every class loader of this JVM reuses one key. */
	private static final String KEYSTORE_PROPERTY = "com.welmerex.stubs.empKeystore";
	private static final String STORE_PASSWORD = "changeit";
	private static final String ROOT_ID = "-1";
	private static final String PART = ".part";

	private static class User {
		String account, password, ecid, cryptoKey;
		File root;
		boolean uploadAllowed = true;
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> tokenAccount = new HashMap<String, String>();
	private final Map<String, Long> tokenExpiry = new HashMap<String, Long>();
	private final Map<String, String[]> appVersions = new HashMap<String, String[]>();
	private long tokenLifetime = 3600;
	private HttpsServer server;
	private ExecutorService executor;

	public static EmpServerStandIn start() {
		try {
			File keystore = keystore();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			EmpServerStandIn s = new EmpServerStandIn();
			s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.server.createContext("/", s);
			s.executor = Executors.newCachedThreadPool();
			s.server.setExecutor(s.executor);
			s.server.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
	}

	/** Makes the key with the JDK's keytool once per JVM and has the JVM trust it. */
	private static File keystore() throws Exception {
		synchronized (KEYSTORE_PROPERTY) { // an interned literal: one lock for all class loaders
			String path = System.getProperty(KEYSTORE_PROPERTY);
			if (path != null && new File(path).isFile()) {
				return new File(path);
			}
			File dir = Files.createTempDirectory("emp-standin").toFile();
			File file = new File(dir, "emp.p12");
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "emp", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", file.getPath(),
					"-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
					.redirectErrorStream(true).start();
			String out = new String(readAll(p.getInputStream()), "UTF-8");
			if (p.waitFor() != 0 || !file.isFile()) {
				throw new IllegalStateException("keytool failed: " + out);
			}
			file.deleteOnExit();
			dir.deleteOnExit();
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty(KEYSTORE_PROPERTY, file.getPath());
			return file;
		}
	}

	public String getIp() {
		return "127.0.0.1";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String cryptoLoginUrl() {
		return "https://" + getIp() + ":" + getPort() + "/crypto/login";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void addUser(String account, String password, String ecid, String cryptoKey, File documentsRoot) {
		User u = new User();
		u.account = account;
		u.password = password;
		u.ecid = ecid;
		u.cryptoKey = cryptoKey;
		u.root = documentsRoot;
		users.put(account, u);
	}

	public synchronized void setUploadAllowed(String account, boolean allowed) {
		users.get(account).uploadAllowed = allowed;
	}

	public synchronized void setTokenLifetime(long seconds) {
		tokenLifetime = seconds;
	}

	public synchronized void addAppVersion(String appId, String latestVersion, String downloadUrl, String fileSize,
			String description) {
		appVersions.put(appId, new String[] { latestVersion, downloadUrl, fileSize, description });
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/download/")) {
				download(ex, path.substring("/download/".length()));
				return;
			}
			JSONObject answer;
			synchronized (this) {
				if (path.equals("/client")) {
					answer = client(new JSONObject(new String(body, "UTF-8")), ex.getRequestHeaders().getFirst("Cookie"));
				} else if (path.equals("/clientupload")) {
					answer = upload(ex, body);
				} else if (path.equals("/crypto/login")) {
					answer = cryptoLogin(new JSONObject(new String(body, "UTF-8")));
				} else {
					reply(ex, 404, new byte[0], false);
					return;
				}
			}
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			boolean gzip = !path.startsWith("/crypto") && accept != null && accept.contains("gzip");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			reply(ex, 200, answer.toString().getBytes("UTF-8"), gzip);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e).getBytes("UTF-8"), false);
		} finally {
			ex.close();
		}
	}

	private JSONObject client(JSONObject req, String cookie) throws Exception {
		String cmd = req.optString("cmd");
		if ("gettoken".equals(cmd)) {
			User u = users.get(req.optString("account"));
			if (u == null || !ecidMatches(u, req.optString("ecid"))) {
				return result("-1", "unknown account");
			}
			if (!u.password.equals(req.optString("password"))) {
				return result("1", "wrong password");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokenAccount.put(token, u.account);
			tokenExpiry.put(token, System.currentTimeMillis() + tokenLifetime * 1000L);
			return result("0", "ok").put("secrettoken", token).put("tokentimeout", String.valueOf(tokenLifetime));
		}
		if ("appversioncheck".equals(cmd)) {
			String[] latest = appVersions.get(req.optString("appid"));
			if (latest == null) {
				return result("-1", "unknown app " + req.optString("appid"));
			}
			if (compareVersions(req.optString("appversion"), latest[0]) >= 0) {
				return result("0", "current version").put("updateflag", "0");
			}
			return result("0", "update to " + latest[0]).put("updateflag", "1").put("downloadurl", latest[1])
					.put("filesize", latest[2]).put("updatescription", latest[3]);
		}
		if (!"getpersondocumentlist".equals(cmd) && !"getdocdownloadurlorpreviewurl".equals(cmd)) {
			return result("-1", "unknown cmd " + cmd);
		}
		Map<String, String> c = new HashMap<String, String>();
		for (String part : (cookie == null ? "" : cookie).split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				c.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}
		User u = user(c.get("token"), c.get("loginid"), c.get("password"), c.get("ecid"));
		if (u == null) {
			return c.containsKey("token") ? result("900", "session timed out") : result("-1", "wrong login");
		}
		if ("getpersondocumentlist".equals(cmd)) {
			return documentList(u, req.optString("folderid", ROOT_ID), req.optString("order", "time"));
		}
		String id = req.optString("documentid");
		File doc = resolve(u, id);
		if (doc == null || !doc.isFile() || id.endsWith(PART)) {
			return result("-1", "no such document " + id);
		}
		String url = new URI("https", null, getIp(), getPort(), "/download/" + id, "account=" + u.account, null)
				.toASCIIString();
		if ("1".equals(req.optString("operatortype"))) {
			return result("0", "ok").put("documenturl", url);
		}
		return result("0", "ok").put("previewurl", new JSONArray().put(url));
	}

	private JSONObject documentList(User u, String folderid, String order) throws Exception {
		File folder = resolve(u, folderid);
		if (folder == null || !folder.isDirectory()) {
			return result("-1", "no such folder " + folderid);
		}
		File[] files = folder.listFiles();
		// time: newest first; size: largest first; name: ascending; ties by name
		Arrays.sort(files, (a, b) -> {
			int r = 0;
			if ("size".equals(order)) {
				r = Long.compare(b.isFile() ? b.length() : 0, a.isFile() ? a.length() : 0);
			} else if (!"name".equals(order)) {
				r = Long.compare(b.lastModified(), a.lastModified());
			}
			return r != 0 ? r : a.getName().compareTo(b.getName());
		});
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String prefix = ROOT_ID.equals(folderid) ? "" : folderid + "/";
		JSONArray docs = new JSONArray();
		JSONArray folders = new JSONArray();
		for (File f : files) {
			String id = prefix + f.getName();
			String time = format.format(new Date(f.lastModified()));
			if (f.isDirectory()) {
				folders.put(new JSONObject().put("folderid", id).put("folderparentid", folderid)
						.put("foldername", f.getName()).put("createtime", time).put("foldertype", "2"));
			} else if (!f.getName().endsWith(PART)) {
				docs.put(new JSONObject().put("documentname", f.getName()).put("documentdesc", "")
						.put("documentid", id).put("type", "2").put("folderid", folderid).put("downloadflag", "1")
						.put("preview", "1").put("createtime", time)
						.put("size", String.format(Locale.US, "%.2f", f.length() / 1024.0))
						.put("documentcreater", u.account));
			}
		}
		return result("0", "ok").put("documentlist", docs).put("folderlist", folders);
	}

	/**
	 * index is the 1-based position of the next byte the server expects (bytes held + 1): the SDK
	 * sends the file from index - 1 on. A partial upload of name N is kept as N.part in the folder.
	 */
	private JSONObject upload(HttpExchange ex, byte[] body) throws Exception {
		Headers h = ex.getRequestHeaders();
		JSONObject param = new JSONObject(decode(h.getFirst("param"))).optJSONObject("param");
		if (param == null) {
			return result("-1", "no param");
		}
		User u = user(param.optString("token", null), param.optString("loginid", null),
				param.optString("password", null), param.optString("ecid", null));
		if (u == null) {
			return result("-1", "wrong login");
		}
		if (!u.uploadAllowed) {
			return result("-3", "no permission to upload");
		}
		String folderid = param.optString("folderid", ROOT_ID);
		File folder = resolve(u, folderid);
		if (folder == null || !folder.isDirectory()) {
			return result("-1", "no such folder " + folderid);
		}
		String name = new File(decode(h.getFirst("fileName"))).getName();
		File target = new File(folder, name);
		File part = new File(folder, name + PART);
		if (target.exists()) {
			return result("2", name + " already exists");
		}
		long held = part.length();
		if ("document".equals(h.getFirst("type"))) {
			long start = Long.parseLong(h.getFirst("index")) - 1;
			if (start >= 0 && start <= held) {
				try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
					raf.setLength(start);
					raf.seek(start);
					raf.write(body);
				}
				held = part.length();
			}
			if (held >= Long.parseLong(h.getFirst("length"))) {
				if (!md5(part).equalsIgnoreCase(h.getFirst("fileid"))) {
					part.delete();
					return result("-2", "md5 differs");
				}
				part.renameTo(target);
				return result("0", "upload success").put("index", String.valueOf(held + 1));
			}
		}
		return result("1", "go on").put("index", String.valueOf(held + 1));
	}

	private JSONObject cryptoLogin(JSONObject req) throws Exception {
		User u = users.get(req.optString("username"));
		if (u == null || !ecidMatches(u, req.optString("ecid"))) {
			return result("-1", "unknown user");
		}
		User byToken = user(req.optString("token", null), null, null, null);
		if (!u.password.equals(req.optString("password")) && byToken != u) {
			return result("1", "wrong password");
		}
		return result("0", "ok").put("encrykey", u.cryptoKey);
	}

	private void download(HttpExchange ex, String id) throws IOException {
		String query = ex.getRequestURI().getQuery();
		User u = users.get(query != null && query.startsWith("account=") ? query.substring(8) : "");
		File doc = u == null ? null : resolve(u, id);
		if (doc == null || !doc.isFile() || id.endsWith(PART)) {
			reply(ex, 404, new byte[0], false);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		reply(ex, 200, readAll(new FileInputStream(doc)), false);
	}

	/** The user a token names while it lasts, else the one whose login is right; null for neither. */
	private User user(String token, String account, String password, String ecid) {
		Long expiry = token == null ? null : tokenExpiry.get(token);
		if (expiry != null && expiry > System.currentTimeMillis()) {
			return users.get(tokenAccount.get(token));
		}
		User u = account == null ? null : users.get(account);
		return u != null && u.password.equals(password) && ecidMatches(u, ecid) ? u : null;
	}

	private static boolean ecidMatches(User u, String ecid) {
		return ecid == null || ecid.length() == 0 || ecid.equals(u.ecid);
	}

	/** Folder and document ids are paths relative to the user's root; "-1" is the root itself. */
	private static File resolve(User u, String id) throws IOException {
		File f = ROOT_ID.equals(id) ? u.root : new File(u.root, id);
		String root = u.root.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(root) || p.startsWith(root + File.separator) ? f : null;
	}

	/** Numbers part by part ("1.10" > "1.9"); a missing part counts as 0. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int r = Long.compare(number(x, i), number(y, i));
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].trim().replaceAll("[^0-9].*", "") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	private static JSONObject result(String code, String message) throws Exception {
		return new JSONObject().put("resultcode", code).put("resultmessage", message);
	}

	private static String decode(String base64) throws Exception {
		return new String(Base64.getMimeDecoder().decode(base64 == null ? "" : base64), "UTF-8");
	}

	private static String md5(File f) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(readAll(new FileInputStream(f)));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private static void reply(HttpExchange ex, int status, byte[] data, boolean gzip) throws IOException {
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(zipped);
			out.write(data);
			out.close();
			data = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try (InputStream source = in) {
			for (int n; (n = source.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}
}
