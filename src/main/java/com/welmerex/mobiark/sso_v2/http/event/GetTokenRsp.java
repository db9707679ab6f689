package com.welmerex.mobiark.sso_v2.http.event;

import android.util.Log;

import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

import java.util.Date;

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

		if (!isOK()) {
			return;
		}

		secretToken=jso.optString("secrettoken");
		Long tokenTimeOut=new Date().getTime()+Long.valueOf(jso.optString("tokentimeout"))*1000L;
		tokenTimeout=String.valueOf(tokenTimeOut);
	}

	public String getSecretToken() {
		return secretToken;
	}

	public String getTokenTimeout() {
		return tokenTimeout;
	}

	
}
