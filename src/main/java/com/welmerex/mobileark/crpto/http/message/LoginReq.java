/*
 * Builds the login request for the crypto center: the constructor stores five named parameters in
 * order, and the body is those same pairs written as one JSON object, to match the JSON
 * content-type header.
 */
package com.welmerex.mobileark.crpto.http.message;

import com.welmerex.mobileark.crpto.http.RequestMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加密中心登录请求，地址由setServerURL设置
 */
public class LoginReq extends RequestMsg {

	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	public LoginReq(String userName, String password, String ecid, String token, String packageName) {
		params.add(new BasicNameValuePair("username", userName));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("ecid", ecid));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("packagename", packageName));
	}

	@Override
	public ArrayList<Header> getHttpReqHead() {
		ArrayList<Header> headList = new ArrayList<Header>();
		headList.add(new BasicHeader("Content-Type", "application/json; charset=utf-8"));
		return headList;
	}

	@Override
	public String getHttpReqBody() {
		JSONObject body = new JSONObject();
		try {
			// Each pair becomes one key of the object; a null value, such as a missing token,
			// leaves its key out, since JSONObject.put removes a key given null.
			for (NameValuePair param : params) {
				body.put(param.getName(), param.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body.toString();
	}

	/**
	 * Returns the list itself, so changes a caller makes to it also change the body built
	 * afterwards.
	 */
	@Override
	public List<NameValuePair> getParams() {
		return params;
	}
}
