package com.welmerex.mobileark.crpto.api;

/**
 * 设置秘钥结果监听器，由宿主应用实现
 */
public interface SetCryptoKeyListener {

	/**
	 * @param resultCode 0 成功，-1 失败
	 * @param resultMessage 结果信息
	 */
	void finishCallBack(int resultCode, String resultMessage);
}
