/*
 * Handles the login reply: after the base parse, when resultcode is "0" it reads the encrykey
 * field and passes it to setPws on the crypto interface of the CryptoSDKManager singleton.
 */
package com.welmerex.mobileark.crpto.http.message;

import android.util.Log;

import com.welmerex.mobileark.crpto.api.CryptoSDKManager;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class LoginRes extends BaseJsonResponseMsg{
	
	private static final String TAG = "LoginRes";

	public LoginRes(  ){
		super();
	}

	@Override
	public void init(HttpResponse httpresponse) {
		super.init(httpresponse);
		// the raw response carries the encryption key, so only the result code is logged
		Log.d(TAG, "resultcode: " + resultcode);
		if(!isOK())
			return;
		try {
			// A missing encrykey throws JSONException, which is only printed, so the key stays
			// unset while the response still reports OK.
			String encrykey = (String)jso.get("encrykey");	
			CryptoSDKManager.getInstance().getCryptoInterface().setPws(encrykey);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	@Override
	public String getResultcode() {
		return resultcode;
	}
    

}
