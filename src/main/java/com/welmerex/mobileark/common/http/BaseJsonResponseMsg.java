package com.welmerex.mobileark.common.http;

import android.util.Log;

import com.welmerex.mobileark.common.util.EUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * JSON响应基类：解析resultcode与resultmessage
 */
public class BaseJsonResponseMsg extends BaseResponse {

	/** 会话超时的结果码 */
	private static final String RESULTCODE_SESSION_TIMEOUT = "900";

	protected JSONObject jso = new JSONObject();
	protected String resultcode;

	@Override
	public void init(HttpResponse httpResponse) {
		try {
			byte[] body = EntityUtils.toByteArray(httpResponse.getEntity());
			Header encoding = httpResponse.getFirstHeader("Content-Encoding");
			if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
				body = EUtils.gzipDecode(body);
			}
			jso = new JSONObject(new String(body, "UTF-8"));
			resultcode = jso.optString("resultcode");
			resultmessage = jso.optString("resultmessage");
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "init failed", e);
		}
	}

	@Override
	public boolean isOK() {
		return "0".equals(resultcode);
	}

	public String getResultcode() {
		return resultcode;
	}

	public boolean isSessionTimeOut() {
		return RESULTCODE_SESSION_TIMEOUT.equals(resultcode);
	}
}
