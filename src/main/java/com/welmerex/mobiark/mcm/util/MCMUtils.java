package com.welmerex.mobiark.mcm.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class MCMUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * 分段读取整个文件计算MD5
	 * @param path 文件路径
	 * @return 小写十六进制MD5，读取失败返回null
	 */
	public static String getBigFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static float parseToFloat(String s, float def) {
		if (s == null || s.length() == 0) {
			return def;
		}
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @param size 以KB为单位的大小
	 * @return 如 512KB、1.5MB、2GB
	 */
	public static String parseNetFileSize(float size) {
		DecimalFormat format = new DecimalFormat("0.##");
		if (size < 1024) {
			return format.format(size) + "KB";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024) + "MB";
		}
		return format.format(size / (1024 * 1024)) + "GB";
	}

	/**
	 * 设备号；系统不允许读取时（Android 10起）用ANDROID_ID代替，都取不到时返回空串
	 */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imei == null || imei.length() == 0) {
			try {
				imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imei == null ? "" : imei;
	}
}
