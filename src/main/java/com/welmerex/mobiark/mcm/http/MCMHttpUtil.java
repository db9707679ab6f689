package com.welmerex.mobiark.mcm.http;

import android.content.Context;

import com.welmerex.mobileark.common.http.TrustAllSSLSocketFactory;
import com.welmerex.mobileark.common.util.ApnManager;
import com.welmerex.mobileark.common.util.HttpUtil;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class MCMHttpUtil {

	private static final String HTTPS = "https://";

	public static DefaultHttpClient createHttpClient(Context context) {
		return HttpUtil.createHttpClient(context);
	}

	/**
	 * https地址时在该端口注册https，并按当前网络设置代理
	 * @param socketFactory 为null时新建
	 * @param target 代理主机，proxy为null时使用
	 * @param proxy 代理主机
	 * @param apnManager 为null时读取当前网络
	 */
	public static void doHttps(Context context, String url, int port, DefaultHttpClient client,
			TrustAllSSLSocketFactory socketFactory, HttpHost target, HttpHost proxy, ApnManager apnManager)
			throws Exception {
		if (url.startsWith(HTTPS)) {
			if (socketFactory == null) {
				socketFactory = new TrustAllSSLSocketFactory();
			}
			Scheme sch = new Scheme("https", new SSLSocketFactory(socketFactory.getFactory()), port);
			SchemeRegistry schemeRegistry = client.getConnectionManager().getSchemeRegistry();
			schemeRegistry.unregister("https");
			schemeRegistry.register(sch);
		}
		if (apnManager == null) {
			apnManager = new ApnManager(context);
		}
		HttpHost host = proxy != null ? proxy : target;
		if (host == null && apnManager.isWapNetwork()) {
			host = new HttpHost(apnManager.getProxy(), Integer.valueOf(apnManager.getProxyPort()));
		}
		if (host != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
		} else {
			client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}
}
