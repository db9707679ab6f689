/*
 * Stand-in for the Ark app (package com.welmerex.mobileark), which is installed separately on a
 * device and can't be had here. Under Robolectric it installs that package in the shadow
 * PackageManager, answers the SDK's broadcasts and writes each host app's setting and register
 * files (shared/PROJECT.md, "The Ark"). Only broadcasts and files pass between it and the SDK.
 */
package com.welmerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.common.util.Md5Utils;
import com.welmerex.mobileark.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ArkStandIn {
	private static final String PACKAGE = "com.welmerex.mobileark";
	private static final String CONNECT = "com.welmerex.mobileark.sso_v2.connect";
	private static final String SSO_CONNECT = "com.welmerex.mobileark.sso.connect";
	private static final String SSO_CONNECT_RSP = "com.welmerex.mobark3.sdk.sso.connect";
	private static final String NOT_LOGGED_IN = "MobileArk未登录，请先登录";
	private static final String LETTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** 登录用户的资料 */
	public static class Profile {
		public String account, password, esn, ecid, ip, port, gesturePattern, gestureInterval, cryptoKey, token, tokenTimeout;
	}

	private final Context context;
	private final File folder;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String[]> keys = new HashMap<String, String[]>(); // appid -> HEX, PWD
	private Profile profile;

	private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.hasExtra("cleanlogininfo")) {
				logout();
				return;
			}
			String appid = Utils.base64Decode(intent.getStringExtra("appid"));
			String action = Utils.base64Decode(intent.getStringExtra("action"));
			if (appid == null || !("getkeyandpath".equals(action) || "savefile".equals(action))) {
				return;
			}
			Intent rsp = new Intent(CONNECT + ".rsp");
			put(rsp, "appid", appid);
			put(rsp, "action", action);
			if (profile == null) {
				put(rsp, "resultcode", "-1");
				put(rsp, "resultmessage", NOT_LOGGED_IN);
			} else if ("getkeyandpath".equals(action)) {
				put(rsp, "resultcode", "0");
				put(rsp, "HEX", hex(appid));
				put(rsp, "PWD", pwd(appid));
				put(rsp, "settingpath", settingFile(appid).getAbsolutePath());
				put(rsp, "registerpath", registerFile(appid).getAbsolutePath());
			} else {
				writeFiles(appid);
				put(rsp, "resultcode", "0");
			}
			context.sendBroadcast(rsp);
		}
	};

	private final BroadcastReceiver ssoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String appid = Utils.base64Decode(intent.getStringExtra("appid"));
			if (appid == null) {
				return;
			}
			Intent rsp = new Intent(SSO_CONNECT_RSP);
			put(rsp, "appid", appid);
			if (profile == null) {
				put(rsp, "resultcode", "-1");
				put(rsp, "resultmessage", NOT_LOGGED_IN);
			} else {
				put(rsp, "resultcode", "0");
				put(rsp, "resultmessage", "");
				put(rsp, "loginname", profile.account);
				put(rsp, "ecid", profile.ecid);
				put(rsp, "token", profile.token);
			}
			context.sendBroadcast(rsp);
		}
	};

	private ArkStandIn(Context appContext, File folder) {
		this.context = appContext.getApplicationContext();
		this.folder = folder;
	}

	/** 安装Ark包并注册其广播接收者；尚无人登录 */
	public static ArkStandIn install(Context appContext, File folder) {
		ArkStandIn ark = new ArkStandIn(appContext, folder);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionName = "1.0";
		shadowOf(ark.context.getPackageManager()).installPackage(info);
		ark.context.registerReceiver(ark.connectReceiver, new IntentFilter(CONNECT), Context.RECEIVER_EXPORTED);
		ark.context.registerReceiver(ark.ssoReceiver, new IntentFilter(SSO_CONNECT), Context.RECEIVER_EXPORTED);
		return ark;
	}

	/** 登录；已写过文件的应用随即改写为新的登录信息 */
	public synchronized void login(Profile p) {
		profile = p;
		for (String appid : keys.keySet()) {
			if (registerFile(appid).exists()) {
				writeFiles(appid);
			}
		}
	}

	/** 注销：删除为各应用写过的文件 */
	public synchronized void logout() {
		profile = null;
		for (String appid : keys.keySet()) {
			settingFile(appid).delete();
			registerFile(appid).delete();
		}
	}

	public File settingFile(String appid) {
		return new File(new File(folder, appid), "setting.xml");
	}

	public File registerFile(String appid) {
		return new File(new File(folder, appid), "register.xml");
	}

	public synchronized String hex(String appid) {
		return keysOf(appid)[0];
	}

	public synchronized String pwd(String appid) {
		return keysOf(appid)[1];
	}

	public void uninstall() {
		context.unregisterReceiver(connectReceiver);
		context.unregisterReceiver(ssoReceiver);
		shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
	}

	private String[] keysOf(String appid) {
		String[] k = keys.get(appid);
		if (k == null) {
			byte[] key = new byte[16];
			random.nextBytes(key);
			StringBuilder hex = new StringBuilder();
			for (byte b : key) {
				hex.append(String.format("%02x", b & 0xff));
			}
			StringBuilder pwd = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				pwd.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
			}
			k = new String[] { hex.toString(), pwd.toString() };
			keys.put(appid, k);
		}
		return k;
	}

	private synchronized void writeFiles(String appid) {
		Profile p = profile;
		String setting = "<setting>" + element("ip", p.ip) + element("port", p.port) + element("ec", p.ecid) + "</setting>";
		String register = "<register>" + element("account", p.account) + element("password", p.password)
				+ element("esn", p.esn) + element("token", p.token) + element("tokentimeout", p.tokenTimeout)
				+ element("gesturespassword", p.gesturePattern == null ? null : new Md5Utils().toMd5(p.gesturePattern, ""))
				+ element("gesturesintervaltime", p.gestureInterval) + element("cryptokey", p.cryptoKey) + "</register>";
		try {
			write(settingFile(appid), setting);
			write(registerFile(appid), KAesUtil.getInstance(hex(appid), pwd(appid)).encrypt(register));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String element(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static void put(Intent intent, String name, String value) {
		intent.putExtra(name, Utils.base64Encode(value));
	}
}
