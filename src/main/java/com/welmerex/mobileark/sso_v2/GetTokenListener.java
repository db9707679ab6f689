/*
 * Callback receiving a code, a message and the token obtained.
 */
package com.welmerex.mobileark.sso_v2;

/**
 * 获取token结果回调
 */
public interface GetTokenListener {
	void finishCallBack(int code, String message, String token);
}
