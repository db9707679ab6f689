package com.welmerex.mobileark.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * 当前网络的接入点与代理
 */
public class ApnManager {

	private String apn = "";
	private String proxy;
	private String proxyPort;

	public ApnManager(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getExtraInfo() != null) {
			apn = info.getExtraInfo().toUpperCase();
			proxy = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			proxyPort = port > 0 ? String.valueOf(port) : null;
		}
	}

	public boolean isWapNetwork() {
		return proxy != null && proxy.length() > 0 && proxyPort != null;
	}

	public String getApn() {
		return apn;
	}

	public String getProxy() {
		return proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}
}
