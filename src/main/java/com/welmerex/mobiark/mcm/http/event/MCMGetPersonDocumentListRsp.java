package com.welmerex.mobiark.mcm.http.event;

import com.welmerex.mobiark.mcm.DocumentInfo;
import com.welmerex.mobiark.mcm.FolderInfo;
import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

/**
 * 个人文档列表响应：文件夹内的文档与子文件夹
 */
public class MCMGetPersonDocumentListRsp extends BaseJsonResponseMsg {

	private List<DocumentInfo> documentList = new ArrayList<DocumentInfo>();
	private List<FolderInfo> folderList = new ArrayList<FolderInfo>();

	public MCMGetPersonDocumentListRsp() {
		setMsgno(1059);
	}

	@Override
	public void init(HttpResponse httpresponse) {
		super.init(httpresponse);
		if (!isOK()) {
			return;
		}
		JSONArray documents = jso.optJSONArray("documentlist");
		if (documents != null) {
			for (int i = 0; i < documents.length(); i++) {
				DocumentInfo doc = DocumentInfo.parseFormJson(documents.optJSONObject(i));
				if (doc != null) {
					documentList.add(doc);
				}
			}
		}
		JSONArray folders = jso.optJSONArray("folderlist");
		if (folders != null) {
			for (int i = 0; i < folders.length(); i++) {
				FolderInfo folder = FolderInfo.toParseFileFolder(folders.optJSONObject(i));
				if (folder != null) {
					folderList.add(folder);
				}
			}
		}
	}

	public List<DocumentInfo> getDocumentList() {
		return documentList;
	}

	public List<FolderInfo> getFolderList() {
		return folderList;
	}
}
