/*
 * Handles broadcast replies from the authentication component and passes their results to the
 * object returned by AAuthenticationImplV2.getInstance. A reply is used only when a request is
 * pending, its Base64 resultcode decodes to non-blank text, the action matches and the decoded
 * appid equals this app's package name. All extras arrive Base64 encoded.
 */
package com.welmerex.mobileark.crpto.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmerex.mobileark.common.util.Utils;

public class AuthenticationArkConnectReceiver extends BroadcastReceiver {
	
	private final String TAG= AuthenticationArkConnectReceiver.class.getSimpleName(); 
	/**
	 * Static, so its value spans receiver instances; false means a savefile reply is still
	 * expected, and handling that reply sets it back to true.
	 */
	public static boolean hasRegister = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "receiver action="+intent.getAction());
		AAuthenticationImplV2 authenticationImpl = AAuthenticationImplV2.getInstance(context);
		// Continues only when waiting is true or hasRegister is false.
		if  (!authenticationImpl.waiting && hasRegister){
			return ;
		}
		String code = Utils.base64Decode(intent.getStringExtra("resultcode"));
		if(code == null || code.trim().length() == 0 ){
			return;
		}
		
		if("com.welmerex.mobileark.sso_v2.connect.rsp".equals(intent.getAction())){
			String appid = intent.getStringExtra("appid");
			Log.i(TAG, "receiver appidbase64="+appid);
			appid = Utils.base64Decode(appid);
			Log.i(TAG, "receiver appid="+appid);
			
			if(context.getApplicationInfo().packageName.equalsIgnoreCase(appid)){
				
				// Copies the key material and paths onto the authentication object before
				// finishCallBack, so the callback can read them; code "0" maps to 0 and anything
				// else maps to -1.
				if((Utils.base64Decode(intent.getStringExtra("action"))).equals("getkeyandpath")){
					
					String message = Utils.base64Decode(intent.getStringExtra("resultmessage"));
					authenticationImpl.HEX = Utils.base64Decode(intent.getStringExtra("HEX"));
					authenticationImpl.PWD = Utils.base64Decode(intent.getStringExtra("PWD"));
					authenticationImpl.registerPath = Utils.base64Decode(intent.getStringExtra("registerpath"));
					authenticationImpl.settingPath = Utils.base64Decode(intent.getStringExtra("settingpath"));
					Log.e(TAG,"SSOCONNECT code= "+code);
					Log.e(TAG,"SSOCONNECT message= "+message);
					authenticationImpl.finishCallBack(code.equals("0")?0:-1, message, AAuthenticationImplV2.GETKEYANDPATH);
					authenticationImpl.waiting = false;
				}
				
				// Handled only while hasRegister is false: success continues through continueRe,
				// and failure reports -1 with a localized message.
				if((Utils.base64Decode(intent.getStringExtra("action"))).equals("savefile") && !hasRegister){
					if(code.equals("0")){
						authenticationImpl.continueRe();
					}else{
						Log.e(TAG,"SSOCONNECT code= "+code);
						Log.e(TAG,"SSOCONNECT message= "+Utils.base64Decode(intent.getStringExtra("resultmessage")));
						authenticationImpl.finishCallBack(-1,
								context.getResources().getString(Utils.getResourcesIdentifier(context,
										"R.string.sso_agent_get_register_failed")), AAuthenticationImplV2.SAVEFILE);
					}
					hasRegister = true;
					authenticationImpl.waiting = false;
				}
				
			}else {
				Log.e(TAG,"appid= "+appid);
			}
		}
	}
}
