/*
 * Base for SSO HTTP requests. It holds an event type and a SettingInfo, builds the HTTPS endpoint
 * from the configured host and port, caches the parsed port, and supplies fixed headers.
 * getHttpReqBody returns null here for subclasses to override.
 */
package com.welmerex.mobiark.sso_v2.http.event;

import android.content.Context;

import com.welmerex.mobiark.sso_v2.SettingInfo;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.message.BasicHeader;

/**
 * 请求基类
 * @ClassName: BaseRequest
 */
public abstract class BaseRequest {

    private final String HTTPS = "https://";
	private final String RELATEURL_EMP = "/client"; // EMP服务地址相对路径

	protected static final String PROPERTY_VERSION = "version";
	private final String PROPERTY_USER_AGENT = "User-Agent";
	private final String PROPERTY_CONNECTION = "Connection";
	private final String PROPERTY_ACCEPT_ENCODING = "Accept-Encoding";
	private final String PROPERTY_SECRETFLAG = "Secretflag";

	private final String PROPERTY_KEEP_ALIVE = "keep-alive";
	private final String PROPERTY_GZIP = "gzip";

	/** json 属性 **/
	protected static final String PROPERTY_CMD = "cmd";
	public static final String PROPERTY_SESSIONID = "sessionid";

	protected ArrayList<Header> headList = new ArrayList<Header>();
	protected static final String PROTOCAL_VERSION = "1.0.0";


    public static final int EVE_GETTOKEN = 1;


	protected int eventType;

	protected String url;
	/**
	 * -1 marks the port as not yet parsed; getPort replaces it lazily.
	 */
	protected int port = -1;
	protected SettingInfo mSettingInfo;

	public BaseRequest(int eventType,SettingInfo settingInfo) {
		this.eventType = eventType;
		this.mSettingInfo = settingInfo;
		
	}
	
	public String getUrl() {
		// This is recomputed on every call, so a value given to setUrl is overwritten here.
		url = getEmpServerUrl(eventType);
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public int getPort() {

		// If the setting is not a valid integer, the exception is caught, port stays -1 and the
		// next call parses again; "8443" yields 8443.
		if (port == -1) {

			String portstring = mSettingInfo.getPort();
			try {
				port = Integer.valueOf(portstring);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return port;
	}

	public ArrayList<Header> getHttpReqHead(Context context) {

		// The list is never cleared, so each call appends another four headers to the same list.
		headList.add(new BasicHeader(PROPERTY_USER_AGENT, "GAEA-Client"));
		headList.add(new BasicHeader(PROPERTY_CONNECTION, PROPERTY_KEEP_ALIVE));
		headList.add(new BasicHeader(PROPERTY_ACCEPT_ENCODING, PROPERTY_GZIP));
		headList.add(new BasicHeader(PROPERTY_SECRETFLAG, "false"));

		return headList;
	}

	public String getHttpReqBody() {
		return null;
	}

	public String getEmpServerUrl(int eventType) {
		StringBuffer url = new StringBuffer();

		String ip = mSettingInfo.getIp();
		String port = mSettingInfo.getPort();
		
		// The scheme is fixed to HTTPS, so the check below always passes.
		String httpStr = HTTPS;
		

		// 发消息时，拼装的短连接URL
		if (eventType == EVE_GETTOKEN)
			url.append(httpStr).append(ip).append(":").append(port)
					.append(RELATEURL_EMP);
		if(httpStr.startsWith("https://"))
		{
			// This sets process-wide defaults for every HttpsURLConnection on each call; a failure
			// is only printed and the URL is still returned.
			try {
				HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
				HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url.toString();
	}

}
