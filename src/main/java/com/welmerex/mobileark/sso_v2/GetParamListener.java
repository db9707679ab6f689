/*
 * Callback receiving a code, a message and the requested parameter value.
 */
package com.welmerex.mobileark.sso_v2;

/**
 * 获取参数结果回调
 */
public interface GetParamListener {
	void finishCallBack(int code, String message, String value);
}
