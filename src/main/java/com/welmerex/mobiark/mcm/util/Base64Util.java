package com.welmerex.mobiark.mcm.util;

import android.util.Base64;

public class Base64Util {

	/**
	 * 不分行的Base64编码
	 */
	public static byte[] encodeBase64(byte[] binaryData) {
		return encodeBase64(binaryData, false);
	}

	/**
	 * @param chunked true时每76个字符以CRLF分行
	 */
	public static byte[] encodeBase64(byte[] binaryData, boolean chunked) {
		return Base64.encode(binaryData, chunked ? Base64.CRLF : Base64.NO_WRAP);
	}
}
