/*
 * Hands out one lazily created instance of each SDK interface from a single manager. The interface
 * fields are static, so the first Context passed to getFileMInterface or
 * getAuthenticationInterface is the one kept. Later calls return the same object and ignore their
 * argument.
 */
package com.welmerex.mobileark.crpto.api;

import android.content.Context;

public class CryptoSDKManager {
	private final String VERSION = "3.2.0";
	
	private CryptoSDKManager(){
		
	}
	
	private static CryptoSDKManager instance = null;
	
	public static CryptoSDKManager getInstance(){
		if(instance == null){
			instance = new CryptoSDKManager();
		}
		return instance;
	}
	
	private static FileMInterface fileMInterface;
	
	public FileMInterface getFileMInterface(Context context){
		if(fileMInterface == null){
			fileMInterface = new AFileMImpl(context);
		}
		return fileMInterface;
	}
	
	private static CryptoInterface cryptoInterface;
	
	public CryptoInterface getCryptoInterface(){
		if(cryptoInterface == null){
			cryptoInterface = new ACryptoImpl();
		}
		return cryptoInterface;
	}

	private static AuthenticationInterface authenticationInterface;

	public AuthenticationInterface getAuthenticationInterface(Context context){
		if(authenticationInterface == null){
			authenticationInterface = new AAuthenticationImpl(context);
		}
		return authenticationInterface;
	}

	private static AuthenticationInterfaceV2 authenticationInterfaceV2;

	/**
	 * Caches whatever AAuthenticationImplV2.getInstance returns on the first call; the broadcast
	 * receiver calls the same factory.
	 */
	public AuthenticationInterfaceV2 getAuthenticationInterfaceV2(Context context){
		if(authenticationInterfaceV2 == null){
			authenticationInterfaceV2 = AAuthenticationImplV2.getInstance(context);
		}
		return authenticationInterfaceV2;
	}
	
	public String getVersion(){
		return VERSION;
	}

}
