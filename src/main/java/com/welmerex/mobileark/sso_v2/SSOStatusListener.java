/*
 * Callback receiving the code and message of connecting to the Ark.
 */
package com.welmerex.mobileark.sso_v2;

/**
 * 连接ARK结果回调
 */
public interface SSOStatusListener {
	void finishCallBack(int code, String message);
}
