/*
 * Handles the connect response broadcast for the shared _ArkMAMAgent, acting only while that agent
 * is waiting and only for the sso_v2 connect response meant for this app. Every extra is
 * base64-decoded with Utils before use. A successful "getkeyandpath" stores four decoded values on
 * the agent and resumes with continueRe. A successful "savefile" resumes according to the static
 * type. Any result code other than "0" ends the flow through finishCallBack with ERROR_AUTH_FAILED
 * and the decoded message.
 */
package com.welmerex.mobiark.mam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.sdk.utils.ErrorCode;

public class MAMArkConnectReceiver extends BroadcastReceiver {

	/**
	 * Picks the continuation after a successful savefile: 1 calls continueRe, 2 calls continueGe,
	 * and any other value calls nothing.
	 */
	public static int type;
	private final String TAG = MAMArkConnectReceiver.class.getSimpleName();
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i(TAG, "receiver action=" + intent.getAction());
		_ArkMAMAgent instance = _ArkMAMAgent.getInstance(context);
		// Responses that arrive while the agent is not waiting are dropped, so they trigger no
		// continuation or callback.
		if (!instance.waiting) {
			return;
		}
		// 获取状态码
		String code = Utils.base64Decode(intent
				.getStringExtra("resultcode"));
		if (code == null || code.trim().length() == 0) {
			return;
		}
		if ("com.welmerex.mobileark.sso_v2.connect.rsp".equals(intent.getAction())) {
			String appid = intent.getStringExtra("appid");
			Log.i(TAG, "receiver appidbase64=" + appid);
			appid = Utils.base64Decode(appid);
			Log.i(TAG, "receiver appid=" + appid);
			// The decoded appid must equal this app's package name, ignoring case, so responses
			// meant for other apps are ignored.
			if (!context.getApplicationInfo().packageName
					.equalsIgnoreCase(appid)) {
				Log.e(TAG, "appid= " + appid);
				return;
			}
			String action = Utils.base64Decode(intent
					.getStringExtra("action"));
			if (action.equals("getkeyandpath")) {
				if (code.equals("0")) {
					instance.HEX = Utils.base64Decode(intent
							.getStringExtra("HEX"));
					instance.PWD = Utils.base64Decode(intent
							.getStringExtra("PWD"));
					instance.settingPath = Utils.base64Decode(intent
							.getStringExtra("settingpath"));
					instance.registerPath = Utils.base64Decode(intent
							.getStringExtra("registerpath"));
					instance.continueRe();
				} else {
					String msg = Utils.base64Decode(intent
							.getStringExtra("resultmessage"));
					Log.e(TAG, "SSOCONNECT code= " + code);
					Log.e(TAG, "SSOCONNECT message= " + msg);
					instance.finishCallBack(ErrorCode.ERROR_AUTH_FAILED, 1, msg);
				}
			}
			if (action.equals("savefile")) {
				if (code.equals("0")) {
					switch (type) {
					case 1:
						instance.continueRe();
						break;
					case 2:
						instance.continueGe();
						break;
					}
				} else {
					String msg = Utils.base64Decode(intent
							.getStringExtra("resultmessage"));
					Log.e(TAG, "SSOCONNECT code= " + code);
					Log.e(TAG, "SSOCONNECT message= " + msg);
					instance.finishCallBack(ErrorCode.ERROR_AUTH_FAILED, 1, msg);
				}
			}
			
		}
	}
}
