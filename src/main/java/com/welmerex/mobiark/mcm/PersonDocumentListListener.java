package com.welmerex.mobiark.mcm;

import java.util.List;

/**
 * 个人文档列表结果回调
 */
public interface PersonDocumentListListener {
	/**
	 * @param result 0-成功 -1-失败
	 * @param message 服务器返回的信息
	 * @param documents 文件夹内的文档
	 * @param folders 文件夹内的子文件夹
	 */
	void finishCallBack(int result, String message, List<DocumentInfo> documents, List<FolderInfo> folders);
}
