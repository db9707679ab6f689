/*
 * Callback receiving the code and message of a gesture check.
 */
package com.welmerex.mobileark.mam;

/**
 * 手势密码结果回调
 */
public interface MAMGestureListener {
	void finishCallBack(int code, String message);
}
