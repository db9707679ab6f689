/*
 * Abstract request description read by HttpManager.sendMessage: the URL is held here, while
 * subclasses supply the headers, the body string and a parameter list.
 */
package com.welmerex.mobileark.crpto.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public abstract class RequestMsg {
	protected String url;

	
	public  String getUrl() {
		return url;
	}
	public abstract ArrayList<Header> getHttpReqHead();


	public abstract String getHttpReqBody();


    public abstract List<NameValuePair> getParams();


	public void setUrl(String url) {
		this.url = url;
	}

}
