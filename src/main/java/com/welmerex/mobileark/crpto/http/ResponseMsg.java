/*
 * Base for parsed server responses: subclasses fill resultcode and resultmessage from an
 * HttpResponse in init, while callers mark failure through setOK, setNetWorkError and setErrInfo,
 * which overwrites the message.
 */
package com.welmerex.mobileark.crpto.http;

import org.apache.http.HttpResponse;

/**
 * 响应基类
 */
public abstract class ResponseMsg {

	protected String resultcode;
	protected String resultmessage;

	private boolean ok = true;
	private boolean netWorkError = false;

	public abstract void init(HttpResponse httpresponse);

	public boolean isOK() {
		return ok;
	}

	public void setOK(boolean ok) {
		this.ok = ok;
	}

	public void setNetWorkError(boolean netWorkError) {
		this.netWorkError = netWorkError;
	}

	public void setErrInfo(String errInfo) {
		resultmessage = errInfo;
	}

	public String getResultcode() {
		return resultcode;
	}
}
