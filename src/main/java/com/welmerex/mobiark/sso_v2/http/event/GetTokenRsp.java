/*
 * Parses the token reply. After the base class processes the HTTP response, it logs the result
 * code and message and, only on success, keeps the secret token and timeout strings.
 */
package com.welmerex.mobiark.sso_v2.http.event;

import android.util.Log;

import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

import org.apache.http.HttpResponse;

public class GetTokenRsp extends BaseJsonResponseMsg {

	private String secretToken;
	private String tokenTimeout;

	public GetTokenRsp() {
		setMsgno(1062);
	}

	@Override
	public void init(HttpResponse httpresponse) {
		super.init(httpresponse);

		Log.d("GetTokenRsp", jso.optString("resultcode")
				+ jso.optString("resultmessage"));

		// On failure both fields remain null.
		if (!isOK()) {
			return;
		}

		secretToken=jso.optString("secrettoken");
		// 服务器返回的有效期(秒)，由调用方换算为到期时间
		tokenTimeout=jso.optString("tokentimeout");
	}

	public String getSecretToken() {
		return secretToken;
	}

	public String getTokenTimeout() {
		return tokenTimeout;
	}

	
}
