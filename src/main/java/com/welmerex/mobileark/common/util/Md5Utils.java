/*
 * Computes the MD5 of text with key appended (a null key adds nothing), encoded as UTF-8, and
 * returns 32 lowercase hex digits; any failure is rethrown as IllegalStateException.
 */
package com.welmerex.mobileark.common.util;

import java.security.MessageDigest;

public class Md5Utils {

	/**
	 * text与key拼接后的MD5，小写十六进制
	 */
	public String toMd5(String text, String key) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((text + (key == null ? "" : key)).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
