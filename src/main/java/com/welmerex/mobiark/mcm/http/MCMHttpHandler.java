/*
 * Sends one request through a shared Apache HTTP client and records the outcome in a BaseResponse,
 * either as parsed content or as an internal error number with a user message. sendMessage gathers
 * URL, port, headers and body from a BaseRequest and passes them to requestURL. requestURL sets
 * the https scheme port, applies a WAP proxy when ApnManager reports one, and stores a POST or GET
 * in postMethod. doResponse executes that stored request, parses a 200 reply and maps each failure
 * to an error number. Because postMethod, target and proxy are fields, calls on one instance must
 * not overlap.
 */
package com.welmerex.mobiark.mcm.http;

import android.content.Context;
import android.util.Log;

import com.welmerex.mobiark.mcm.PersonInfo;
import com.welmerex.mobiark.mcm.http.event.BaseRequest;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;
import com.welmerex.mobileark.common.http.BaseResponse;
import com.welmerex.mobileark.common.http.TrustAllSSLSocketFactory;
import com.welmerex.mobileark.common.util.ApnManager;
import com.welmerex.mobileark.common.util.HttpUtil;
import com.welmerex.mobileark.common.util.NetworkUtil;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MCMHttpHandler {
	private static final String TAG = MCMHttpHandler.class.getSimpleName();
	private Context context;
	private DefaultHttpClient httpclient;
	private static TrustAllSSLSocketFactory socketFactory = null;
	/**
	 * Request built by requestURL and executed by doResponse; doResponse's finally block sets it
	 * back to null, so each stored request is sent once.
	 */
	private HttpUriRequest postMethod = null;

	public MCMHttpHandler(Context context) {
		this.context = context;
		// The client is created once per handler and reused, so the https scheme and proxy changes
		// made in requestURL carry over to later requests.
		this.httpclient = HttpUtil.createHttpClient(context);
	}

	boolean isFirst = true;

	public void sendMessage(BaseRequest request, BaseResponse response,PersonInfo settingInfo)
			throws CusHttpException {
		String url = request.getUrl(settingInfo);
		Log.d(getClass().getName(), "------------"+request.getClass().getSimpleName()+"---------");
		Log.d("ReqUrl","-------------------"+ url +"-------------------");
		ArrayList<Header> headers = request.getHttpReqHead(settingInfo, context);
		String httpReqBody = request.getHttpReqBody();
		Log.d(getClass().getName(), "Http Body:" + httpReqBody);
		// The body text becomes bytes in the platform default charset.
		ByteArrayEntity reqBody = new ByteArrayEntity(httpReqBody.getBytes());
		// Requests sent through sendMessage are always POST.
		requestURL(url, request.getPort(settingInfo), headers, reqBody, response,
				true, true);
	}
	/**
	 * Once created, proxy is reused on every later WAP request even if the APN proxy changes;
	 * target is cleared on non-WAP networks so that doResponse sends directly.
	 */
	HttpHost target = null;
	HttpHost proxy = null;
	public void requestURL(String url, int port,ArrayList<Header> headers, HttpEntity httpbody,
			BaseResponse response, boolean isPostHttp, boolean isFirst)
			throws CusHttpException {
		HttpResponse httpResponse = null;

		if (url.startsWith(HTTPS)) {
			// register the https scheme on the requested port
			try {
				// Unregistering first makes register replace the old https entry, so the scheme's
				// default port follows the latest request, e.g. 8443.
				Scheme sch = new Scheme("https",
						SSLSocketFactory.getSocketFactory(), port);
				SchemeRegistry schemeRegistry = httpclient.getConnectionManager()
						.getSchemeRegistry();
				schemeRegistry.unregister("https");
				schemeRegistry.register(sch);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				response.setInteralErrorNo(1001);
				response.setResultmessage(getToastMsg(1001));
				throw new CusHttpException(1001);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ApnManager apnManager = new ApnManager(context);
		// 获取当前是否用代理
		boolean mUseWap = apnManager.isWapNetwork();
		Log.d("test", "mUseWap:" + mUseWap + ",APN NAME:" + apnManager.getApn());
		if (mUseWap) {
			final String mProxy = apnManager.getProxy();
			final String mPort = apnManager.getProxyPort();
			Log.d("test", "mProxy:" + mProxy + ",mPort:" + mPort);
			if (proxy == null) {
				proxy = new HttpHost(mProxy, Integer.valueOf(mPort));
			}
			if (target == null) {
				target = new HttpHost(mProxy, Integer.valueOf(mPort));
			}
			// doResponse's finally block removes this parameter again, so it must be set anew on
			// every WAP request.
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		} else {
			target = null;
		}
		if (isPostHttp) {
			try {
				// An unparsable URL makes HttpPost throw; the response gets 1005 and the method
				// returns without sending anything.
				postMethod = new HttpPost(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				response.setInteralErrorNo(1005);
				response.setResultmessage(getToastMsg(1005));
				return;
			}
		} else {
			postMethod = new HttpGet(url);
		}
		postMethod.setHeaders(headers.toArray(new Header[headers.size()]));
		if (postMethod == null) {
			response.setResultmessage(getToastMsg(600));
			return;
		}
		// Only a POST carries the entity; for GET the body argument is ignored.
		if (isPostHttp && postMethod instanceof HttpPost) {
			HttpPost hp = (HttpPost) postMethod;
			hp.setEntity(httpbody);
		}
		// httpResponse is still null here; doResponse assigns its own result and does not hand it
		// back.
		doResponse(response, httpResponse, apnManager);
	}

	/**
	 * Executes postMethod and fills response; every failure except a session timeout is reported
	 * through the response's error number and message rather than thrown.
	 */
	private void doResponse(BaseResponse response, HttpResponse httpResponse,
			ApnManager apnManager) throws CusHttpException {
		try {
			// 禁用session
			httpclient.setCookieStore(null);
			// target is set only on a WAP network, where the request is addressed to the proxy
			// host.
			if(target != null){
				httpResponse = httpclient.execute(target, postMethod);
			}else{
				httpResponse = httpclient.execute(postMethod);
			}
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				response.init(httpResponse);
				if (response instanceof BaseJsonResponseMsg) {
					BaseJsonResponseMsg baseRes = (BaseJsonResponseMsg) response;
					// Since isNeedAutoLogin always returns false, a session timeout always throws
					// CusHttpException(900), which the first catch below rethrows to the caller.
					if (baseRes.isSessionTimeOut()) {
						Log.d(TAG, "isSessionTimeOut");
						if (!isNeedAutoLogin()) {
							Log.d(TAG, "forward LoginActivity");
							throw new CusHttpException(900);
						} else {
							Log.d(TAG, "isNeedAutoLogin");
							doLoginAgain();
						}
					}
				}
			} else {
				Log.e(TAG, "response error status code:"
						+ httpResponse.getStatusLine().getReasonPhrase());
				// Under APN 3GWAP, a 502 or 403 reply is reported as 502; every other non-200
				// status becomes 600.
				if (statusCode == HttpStatus.SC_BAD_GATEWAY && apnManager.getApn().equals("3GWAP")) {
					response.setInteralErrorNo(502);
					response.setResultmessage(getToastMsg(502));
				} else if (statusCode == HttpStatus.SC_FORBIDDEN && apnManager.getApn().equals("3GWAP")) {
					response.setInteralErrorNo(502);
					response.setResultmessage(getToastMsg(502));
				} else {
					response.setInteralErrorNo(600);
					response.setResultmessage(getToastMsg(600));
				}
			}
		} catch (CusHttpException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			response.setInteralErrorNo(1002);
			response.setResultmessage(getToastMsg(1002));
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Whether the device has a network decides between 1001 and 1006; netError is not set
			// in this case.
			if (NetworkUtil.isNetworkAvailable(context)) {
				response.setInteralErrorNo(1001);
				response.setResultmessage(getToastMsg(1001));
			}else{
				response.setInteralErrorNo(1006);
				response.setResultmessage(getToastMsg(1006));
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			if(NetworkUtil.isNetworkAvailable(context)){
				response.setInteralErrorNo(1001);
				response.setResultmessage(getToastMsg(1001));
			}else{
				response.setNetError(true);
				response.setInteralErrorNo(1006);
				response.setResultmessage(getToastMsg(1006));
			}
		} catch (SocketTimeoutException se) {
			se.printStackTrace();
			// A read timeout under APN 3GWAP is reported as 502; otherwise it becomes 1002 when a
			// network exists, or 1006 with netError set when none does.
			if (apnManager.getApn() != null
					&& apnManager.getApn().equals("3GWAP")) {
				response.setInteralErrorNo(502);
				response.setResultmessage(getToastMsg(502));
			} else {
				if (NetworkUtil.isNetworkAvailable(context)) {
					response.setInteralErrorNo(1002);
					response.setResultmessage(getToastMsg(1002));
				} else {
					response.setNetError(true);
					response.setInteralErrorNo(1006);
					response.setResultmessage(getToastMsg(1006));
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			if(NetworkUtil.isNetworkAvailable(context)){
				response.setInteralErrorNo(1001);
				response.setResultmessage(getToastMsg(1001));
			}else{
				response.setNetError(true);
				response.setInteralErrorNo(1006);
				response.setResultmessage(getToastMsg(1006));
			}
		} catch (ClientProtocolException ce) {
			ce.printStackTrace();
			response.setInteralErrorNo(600);
			response.setResultmessage(getToastMsg(600));
		} catch (InterruptedIOException e) {
			e.printStackTrace();
			response.setInteralErrorNo(1007);
			response.setResultmessage(getToastMsg(1007));
		} catch (Exception e) {
			// Everything not caught above, including runtime exceptions, ends as 1003.
			e.printStackTrace();
			response.setInteralErrorNo(1003);
			response.setResultmessage(getToastMsg(1003));
		} finally {
			// Runs on every path, so the next request starts with no stored request and no proxy
			// unless requestURL sets one again.
			postMethod = null;
			httpclient.getParams()
					.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	private boolean isNeedAutoLogin() {
		return false;
	}
	
	private void doLoginAgain(){
		
	}
	private static final String HTTPS = "https://";
	/**
	 * Maps an error number to a fixed user message; 600, 700, 902, 1001, 1002, 1003 and 1007 share
	 * one text, and any number not listed, such as 900, yields an empty string.
	 */
	private String getToastMsg(int exNo) {
		String str = "";
		if (exNo == 600) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 1006) {
			str = "\u8bf7\u68c0\u67e5\u7f51\u7edc\u914d\u7f6e";
		} else if (exNo == 700) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 502) {
			str = "\u4eb2\uff0c\u8fd8\u4e0d\u652f\u6301 \u5f53\u524d\u8bbe\u7f6e\u7684 3GWAP \u7f51\u7edc\u989d,\u8bf7\u628a \u63a5\u5165\u70b9\u7f51\u7edc \u4fee\u6539\u4e3a3GNET.\u6709\u95ee\u9898\u8bf7\u54a8\u8be2\u5ba2\u670d\u4eba\u5458.";
		} else if (exNo == 902) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 901) {
			str = "\u8bf7\u68c0\u67e5\u5f53\u524d\u5730\u5740\u548c\u7aef\u53e3\u662f\u5426\u586b\u5199\u6b63\u786e\u3002";
		} else if (exNo == 1001) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 1002) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 1007) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 1003) {
			str = "\u5df2\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5";
		} else if (exNo == 1005) {
			str = "\u8bf7\u68c0\u67e5\u5f53\u524d\u5730\u5740\u548c\u7aef\u53e3";
		}
		return str;
	}
}
