/*
 * Static helpers that turn UTF-8 text into Base64 and back, passing null through unchanged, and
 * that turn an "R.type.name" string into a resource id of the app's own package.
 */
package com.welmerex.mobileark.common.util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

public class Utils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * 文本按UTF-8编码后转Base64
	 */
	public static String base64Encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
	}

	/**
	 * Base64转回文本；extra不存在时传入null，返回null
	 */
	public static String base64Decode(String text) {
		if (text == null) {
			return null;
		}
		return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
	}

	/**
	 * "R.type.name" 转为资源id
	 */
	public static int getResourcesIdentifier(Context context, String name) {
		// The name needs at least three dot-separated parts or this throws; "R.drawable.icon"
		// looks up name "icon" of type "drawable".
		String[] parts = name.split("\\.");
		return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
	}
}
