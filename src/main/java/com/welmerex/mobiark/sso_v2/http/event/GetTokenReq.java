package com.welmerex.mobiark.sso_v2.http.event;

import com.welmerex.mobiark.sso_v2.SettingInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取token请求
 */
public class GetTokenReq extends BaseRequest {

	private String account;
	private String password;
	private String esn;

	public GetTokenReq(SettingInfo settingInfo, String account, String password, String esn) {
		super(EVE_GETTOKEN, settingInfo);
		this.account = account;
		this.password = password;
		this.esn = esn;
	}

	@Override
	public String getHttpReqBody() {
		JSONObject json = new JSONObject();
		try {
			json.put(PROPERTY_CMD, "gettoken");
			json.put(PROPERTY_VERSION, PROTOCAL_VERSION);
			json.put("account", account);
			json.put("password", password);
			json.put("esn", esn);
			json.put("ecid", mSettingInfo.getEcid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
