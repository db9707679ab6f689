package com.welmerex.mobiark.mcm.http.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取文档下载地址或预览地址请求
 */
public class MCMGetPersonDocDownloadUrlOrPreviewUrlEvent extends BaseRequest {

	private static final String CMD = "getdocdownloadurlorpreviewurl";

	private String type; // 2--个人文档
	private String documentid;
	private String operatortype; // 1--下载 2--预览

	public MCMGetPersonDocDownloadUrlOrPreviewUrlEvent() {
		super(BaseRequest.EVE_GETDOCDOWNLOADURLORPREVIEWURL);
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDocumentid(String documentid) {
		this.documentid = documentid;
	}

	public void setDownloadOp() {
		operatortype = "1";
	}

	public void setPreviewOp() {
		operatortype = "2";
	}

	@Override
	public String getHttpReqBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PROPERTY_CMD, CMD);
			json.put(PROPERTY_VERSION, PROTOCAL_VERSION);
			json.put("type", type);
			json.put("documentid", documentid);
			json.put("operatortype", operatortype);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
