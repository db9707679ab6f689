/*
 * File helpers that write a whole byte array to a file, read a whole file into an array sized from
 * its length, and copy a file by streaming, each closing its streams when done.
 */
package com.welmerex.mobileark.crpto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FUtil {

	public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		// The array is sized once from length(), so bytes added to the file during the read are
		// not included.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			// read may return fewer bytes than asked, so the loop runs until the array is full;
			// reaching end of stream first means the file shrank and is reported as an
			// IOException.
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n == -1) {
					throw new IOException("Unexpected end of file: " + file);
				}
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * 复制文件
	 * @return 是否成功
	 */
	public static boolean Copy(File src, String destPath) {
		// Returns false without creating destPath when src is missing or is a directory.
		if (!src.isFile()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
