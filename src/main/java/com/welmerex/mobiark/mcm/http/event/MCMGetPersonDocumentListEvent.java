package com.welmerex.mobiark.mcm.http.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人文档列表请求
 */
public class MCMGetPersonDocumentListEvent extends BaseRequest {

	private static final String CMD = "getpersondocumentlist";

	public String type; // 2--个人文档
	public String folderid; // 文件夹id -1表示根目录
	private String order; // 排序方式 time size name，不设置时服务器按时间

	public MCMGetPersonDocumentListEvent() {
		super(BaseRequest.EVE_GETDOCUMENTLIST);
	}

	public void setTimeOrder() {
		order = "time";
	}

	public void setSizeOrder() {
		order = "size";
	}

	public void setNameOrder() {
		order = "name";
	}

	@Override
	public String getHttpReqBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PROPERTY_CMD, CMD);
			json.put(PROPERTY_VERSION, PROTOCAL_VERSION);
			json.put("type", type);
			json.put("folderid", folderid);
			if (order != null) {
				json.put("order", order);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
