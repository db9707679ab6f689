/*
 * Holds the connect result a caller sets (status, message and parameters) before invoking
 * finishCallBack; getStatus only tells whether any non-null status has arrived.
 */
package com.welmerex.mobileark.sso;

import java.util.HashMap;

/**
 * 连接MobileArk结果回调，由接入应用继承并实现finishCallBack
 */
public abstract class SSOConnectStatusListener {

	protected String status;
	protected String message;
	protected HashMap<String, String> params;

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 是否已收到连接结果
	 */
	public boolean getStatus() {
		return status != null;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public abstract void finishCallBack();
}
