/*
 * Returns the MD5 digest of the given bytes as 32 lowercase hex characters, each byte masked to 0
 * to 255 and padded to two digits, so 0x0a becomes "0a".
 */
package com.welmerex.mobileark.crpto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * @return data的MD5摘要，小写十六进制
	 */
	public static String createDigestStr(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
