/*
 * Declares the second authentication API, which CryptoSDKManager serves from
 * AAuthenticationImplV2.getInstance.
 */
package com.welmerex.mobileark.crpto.api;

public interface AuthenticationInterfaceV2 {

	/**
	 * 设置安全传输与身份认证组件包名
	 * @param packageName
	 */
	void setMobilearkPackagename(String packageName);

	void initInterface(InitAuthenticationListener callback);

	/**
	 * 设置加密秘钥
	 * @param setCryptoKeyListener 设置秘钥结果监听器
	 */
	void setCryptoKey(SetCryptoKeyListener setCryptoKeyListener);
	
}
