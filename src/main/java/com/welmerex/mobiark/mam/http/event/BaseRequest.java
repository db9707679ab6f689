/*
 * Base for client requests to the management server: it holds an event type and the SettingInfo
 * that supplies ip and port, builds the request URL from them, and supplies common headers and a
 * body hook. getUrl rebuilds the URL from the event type on every call, so a value given to setUrl
 * is replaced the next time getUrl runs. Building the URL also sets process-wide HTTPS defaults.
 */
package com.welmerex.mobiark.mam.http.event;

import android.content.Context;

import com.welmerex.mobiark.mam.SettingInfo;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.message.BasicHeader;

public abstract class BaseRequest {

    public static final int EVE_APPVERSIONCHECK = 1;
    @SuppressWarnings("unused")
    private final String HTTPS = "https://";
    private final String RELATEURL_EMP = "/client";

    protected static final String PROTOCAL_VERSION = "1.0.0";


    public static final String PROPERTY_SESSIONID = "sessionid";
    protected final static String PROPERTY_VERSION = "version";
    protected static final String PROPERTY_CMD = "cmd";

    private final String PROPERTY_USER_AGENT = "User-Agent";
    private final String PROPERTY_CONNECTION = "Connection";
    private final String PROPERTY_ACCEPT_ENCODING = "Accept-Encoding";
    private final String PROPERTY_SECRETFLAG = "Secretflag";

    private final String PROPERTY_KEEP_ALIVE = "keep-alive";
    private final String PROPERTY_GZIP = "gzip";

    protected int eventType;
    protected String url;
    protected ArrayList<Header> headList = new ArrayList<Header>();
    protected SettingInfo mSettingInfo;
    protected int port = -1;

    public BaseRequest(int eventType, SettingInfo settingInfo) {
        this.eventType = eventType;
        this.mSettingInfo = settingInfo;
    }

    public String getUrl() {
        url = getEmpServerUrl(eventType);
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPort() {
        // The port is parsed only once; if the setting is not a valid integer the exception is
        // printed, port stays -1, and the next call parses again.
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

    /**
     * 补全url的动态数据
     * 
     * @param eventType 请求事件类型
     * @return 服务器请求地址
     */
    public String getEmpServerUrl(int eventType) {
        StringBuffer url = new StringBuffer();

        String ip = mSettingInfo.getIp();
        String port = mSettingInfo.getPort();
        String httpStr = "https://";
        if (eventType == EVE_APPVERSIONCHECK) {
            url.append(httpStr)
               .append(ip).append(":").append(port)
               .append(RELATEURL_EMP);   		
        }
        if(httpStr.startsWith("https://")){
            try {
                // These defaults apply to every later HttpsURLConnection in the process, not just
                // this request, and a failure here is only printed while the URL is still
                // returned.
                HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new StrictHostnameVerifier());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url.toString();
    }

    /**
     * 补全http头文件
     */
    public ArrayList<Header> getHttpReqHead(Context context) {

        // Adds to the instance's headList and returns that same list, so the four headers pile up
        // again on each call.
        headList.add(new BasicHeader(PROPERTY_USER_AGENT, "GAEA-Client"));
        headList.add(new BasicHeader(PROPERTY_CONNECTION, PROPERTY_KEEP_ALIVE));
        headList.add(new BasicHeader(PROPERTY_ACCEPT_ENCODING, PROPERTY_GZIP));
        headList.add(new BasicHeader(PROPERTY_SECRETFLAG, "false"));

        return headList;
    }

    /**
     * 补全http实体数据
     */
    public String getHttpReqBody() {
        // Returns null here, meaning no body; a subclass can override it to supply one.
        return null;
    }

}
