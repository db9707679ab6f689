package com.welmerex.mobiark.mcm;

import java.util.List;

/**
 * 文档下载地址或预览地址结果回调
 */
public interface DocDownloadUrlOrPreviewUrlListener {
	/**
	 * @param result 0-成功 -1-失败
	 * @param message 服务器返回的信息
	 * @param url 下载地址（下载时）
	 * @param previewUrls 预览地址（预览时），没有时为空列表
	 */
	void finishCallBack(int result, String message, String url, List<String> previewUrls);
}
