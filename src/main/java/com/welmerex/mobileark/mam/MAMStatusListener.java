/*
 * Callback receiving the code and message of connecting to MAM.
 */
package com.welmerex.mobileark.mam;

/**
 * MAM连接结果回调
 */
public interface MAMStatusListener {
	void finishCallBack(int code, String message);
}
