package com.welmerex.mobiark.mcm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * @param date 时间
	 * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
}
