/*
 * Base for requests to the server. getEmpServerUrl turns the event type and the PersonInfo address
 * into an https URL, and getPort parses and caches the port. getHttpReqHead builds the common
 * headers, authenticating with the token when there is one and otherwise with login id, password
 * and ecid in the Cookie header. Subclasses pass their event type to the constructor and may
 * override the header and body methods.
 */
package com.welmerex.mobiark.mcm.http.event;

import android.content.Context;

import com.welmerex.mobiark.mcm.PersonInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public abstract class BaseRequest {
	
	protected static final String PROTOCAL_VERSION = "1.0.0";
	
	
	private static final String HTTPS = "https://";

	public static final int EVE_GETDOCUMENTLIST = 0x4002;
	
	
	protected static final String PROPERTY_VERSION = "version";
	private static final String PROPERTY_USER_AGENT = "User-Agent";
	private static final String PROPERTY_CONNECTION = "Connection";
	private static final String PROPERTY_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String PROPERTY_SECRETFLAG = "Secretflag";
	private static final String PROPERTY_KEEP_ALIVE = "keep-alive";
	private static final String PROPERTY_GZIP = "gzip";
	private static final String PROPERTY_COOKIE = "Cookie";
	protected static final String PROPERTY_CMD = "cmd";
	public static final String PROPERTY_SESSIONID = "sessionid";
	
	
	private static final String RELATEURL_EMP = "/client";
	private static final String UPLOADURL_EMP = "/clientupload";
	
	protected int eventType;
	// final  url
	protected String url;
	// port

	protected int port = -1;
	/**
	 * getHttpReqHead and its overrides append to this list and never clear it, so every call adds
	 * another set of headers.
	 */
	protected ArrayList<Header> headList = new ArrayList<Header>();

	public static final int EVE_GETDOCDOWNLOADURLORPREVIEWURL	=0x4006;
	public static final int EVE_LOGFILEUPLOAD = 0x9003;
	
	/**
	 * constructor
	 * 
	 * @param eventType
	 */

	public BaseRequest(int eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return the url
	 */
	public String getUrl(PersonInfo settinginfo) {
		// Recomputed on every call, replacing anything set through setUrl.
		url = getEmpServerUrl(this.eventType,settinginfo);
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public int getPort(PersonInfo settingInfo) {
		// A port string such as "8443" is parsed once and cached; one that does not parse leaves
		// -1, which is returned and parsed again on the next call.
		if (port == -1) {
			String portstring = settingInfo.getPort();
			try {
				port = Integer.valueOf(portstring).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return port;

	}

	public ArrayList<Header> getHttpReqHead(PersonInfo settings, Context context) {
		headList.add(new BasicHeader(PROPERTY_USER_AGENT, "GAEA-Client"));
		headList.add(new BasicHeader(PROPERTY_CONNECTION,
				PROPERTY_KEEP_ALIVE));
		headList.add(new BasicHeader(PROPERTY_ACCEPT_ENCODING,
				PROPERTY_GZIP));
		headList.add(new BasicHeader(PROPERTY_SECRETFLAG, "false"));
		// With a token, the cookie carries the token and server IP; without one, it carries
		// loginid, password, ecid and server IP.
		if(settings.getToken() != null){
			headList.add(new BasicHeader(PROPERTY_COOKIE,"token = "+settings.getToken()+";serverip = "+settings.getIp()));
		}else{
			headList.add(new BasicHeader(PROPERTY_COOKIE,"loginid = "
				+ settings.getLoginid() + ";password = "
				+ settings.getPassword()+ ";ecid = "
				+ settings.getEcid()+ ";serverip = "+settings.getIp()));
		}
		headList.add(new BasicHeader("serverip",settings.getIp()));
		return headList;
	}

	public String getHttpReqBody() {
		return null;
	}

	/**
	 * 
	 * url
	 * 
	 * @param eventType
	 *            ：网络请求类型
	 */

	public String getEmpServerUrl(int eventType,PersonInfo settingInfo) {

		StringBuffer url = new StringBuffer();

		String ip = settingInfo.getIp();
		String port = settingInfo.getPort();
		
		 String httpStr = "https://";
		
		if (eventType == EVE_GETDOCUMENTLIST) {
			url.append(httpStr).append(ip).append(":").append(
					port).append(RELATEURL_EMP);
		}
		if (eventType == EVE_GETDOCDOWNLOADURLORPREVIEWURL) {
			url.append(httpStr).append(ip).append(":").append(
					port).append(RELATEURL_EMP);
		}
		if (eventType == EVE_LOGFILEUPLOAD) {
			url.append(httpStr).append(ip).append(":").append(
					port).append(UPLOADURL_EMP);
		}
		return url.toString();
	}

}
