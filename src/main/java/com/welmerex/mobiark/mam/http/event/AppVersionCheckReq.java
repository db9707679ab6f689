package com.welmerex.mobiark.mam.http.event;

import com.welmerex.mobiark.mam.SettingInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测更新请求
 */
public class AppVersionCheckReq extends BaseRequest {

	private String appId;
	private String ecid;
	private String appVersion;
	private String appType;
	private String esn;

	public AppVersionCheckReq(SettingInfo settingInfo, String appId, String ecid, String appVersion, String appType,
			String esn) {
		super(EVE_APPVERSIONCHECK, settingInfo);
		this.appId = appId;
		this.ecid = ecid;
		this.appVersion = appVersion;
		this.appType = appType;
		this.esn = esn;
	}

	@Override
	public String getHttpReqBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PROPERTY_CMD, "appversioncheck");
			json.put(PROPERTY_VERSION, PROTOCAL_VERSION);
			json.put("appid", appId);
			json.put("ecid", ecid);
			json.put("appversion", appVersion);
			json.put("apptype", appType);
			json.put("esn", esn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
