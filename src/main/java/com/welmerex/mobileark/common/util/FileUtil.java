package com.welmerex.mobileark.common.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * 创建文件，缺少的上级目录一并创建
	 */
	public static File createFile(String path, Context context) throws IOException {
		File f = new File(path);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		f.createNewFile();
		return f;
	}
}
