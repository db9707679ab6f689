package com.welmerex.mobiark.mcm;

/**
 * 文件上传结果回调
 */
public interface FileUploadListener {
	/**
	 * @param result 0-上传成功 1-上传中 -1-失败
	 * @param message 提示信息
	 * @param progress 上传进度 0-100
	 */
	void finishCallBack(int result, String message, int progress);
}
