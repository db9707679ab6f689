package com.welmerex.mobiark.mam.ui.util;

import android.content.Context;

public class UiUtil {
	/**
	 * dp转为px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
