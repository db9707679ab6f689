package com.welmerex.mobileark.common.http;

import org.apache.http.HttpResponse;

/**
 * 响应基类
 */
public abstract class BaseResponse {

	protected int msgno;
	protected String resultmessage;
	protected int interalErrorNo;
	protected boolean netError = false;

	public int getMsgno() {
		return msgno;
	}

	public void setMsgno(int msgno) {
		this.msgno = msgno;
	}

	public abstract void init(HttpResponse httpResponse);

	public abstract boolean isOK();

	public String getResultmessage() {
		return resultmessage;
	}

	public void setResultmessage(String resultmessage) {
		this.resultmessage = resultmessage;
	}

	public void setInteralErrorNo(int interalErrorNo) {
		this.interalErrorNo = interalErrorNo;
	}

	public void setNetError(boolean netError) {
		this.netError = netError;
	}
}
