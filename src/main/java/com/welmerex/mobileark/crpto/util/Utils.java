/*
 * Stores and reads the work directory as a preference under one fixed key through EUtils, passing
 * "" as the fallback on reads; savePreference passes any other key straight through.
 */
package com.welmerex.mobileark.crpto.util;

import android.content.Context;

import com.welmerex.mobileark.common.util.EUtils;

public class Utils {

	private static final String WORK_DIRECTORY = "work_directory";

	public static void savePreference(Context context, String key, String value) {
		EUtils.savePreference(context, key, value);
	}

	/**
	 * 保存加密管理目录，下次启动时仍然有效
	 */
	public static void saveWorkDirectory(Context context, String dir) {
		savePreference(context, WORK_DIRECTORY, dir);
	}

	public static String getWorkDirectory(Context context) {
		return EUtils.getPreference(context, WORK_DIRECTORY, "");
	}
}
