/*
 * Callback receiving a check's code, message, update flag and download details.
 */
package com.welmerex.mobileark.mam;

/**
 * 检测更新结果回调
 */
public interface CheckAppVersionListener {
	void finishCallBack(int code, String message, String updateFlag, String downloadUrl, String fileSize,
			String updateScription);
}
