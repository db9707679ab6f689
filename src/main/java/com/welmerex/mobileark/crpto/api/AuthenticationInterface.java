/*
 * Declares the first authentication API, implemented by AAuthenticationImpl and handed out by
 * CryptoSDKManager; setServerURL sets the center address that login registers against.
 */
package com.welmerex.mobileark.crpto.api;

public interface AuthenticationInterface {
	
	/**
	 * 向加密中心注册时需要设置加密中心地址
	 * @param serverurl
	 */
	void setServerURL(String serverurl);
	
	/**
	 * 获取证书状态
	 * @return
	 */
	int getAuthStatus();
	
	/**
	 * 全部设备加密中心注册接口
	 * 
	 * @param userName
	 * @param userpassword
	 * @param ecid
	 * @param token
	 * @param packageName
	 * @return
	 */
	boolean login(String userName, String userpassword,
			String ecid, String token, String packageName);
	
	/**
	 * 注销函数，只进行登录信息的删除
	 * @param userName
	 * @param userpassword
	 * @return
	 */
	boolean logout(String userName, String userpassword);
}
