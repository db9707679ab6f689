/*
 * Declares encryption and decryption of byte arrays under the key set through setPws; AFileMImpl
 * routes all of its file encryption through it.
 */
package com.welmerex.mobileark.crpto.api;

public interface CryptoInterface {
	
	/**
	 * 根据设置的秘钥对data进行加密
	 * @param data
	 * @return 加密后的数据
	 */
	byte[] encryptData(byte[] data);
	
	/**
	 * 根据设置的秘钥对数据进行解密
	 * @param data
	 * @return 解密后的数据
	 */
	byte[] decryptData(byte[] data);


	/**
	 * 设置秘钥
	 * @param pwd
	 */
	void setPws(String pwd);
	
}
