/*
 * Handles connect-response broadcasts for the SSO agent. It acts only while the agent is waiting
 * or a save is pending, and only when the base64-decoded appid matches this app's package name. A
 * getkeyandpath reply copies the decoded HEX, PWD and file paths into the agent and reports the
 * result through finishCallBack. A savefile reply resumes the pending register or setting step
 * through continueRe or continueSe, or reports the failure. Every extra is base64-decoded before
 * use.
 */
package com.welmerex.mobiark.sso_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.sdk.utils.ErrorCode;

public class SsoArkConnectReceiver extends BroadcastReceiver {
    private final String TAG              = SsoArkConnectReceiver.class.getSimpleName();
    /**
     * False means a register save is awaiting its savefile reply; this receiver only tests for
     * false and sets it back to true once that reply arrives, whether the reply reports success or
     * failure.
     */
    public static boolean     hasRegister      = true;
    public static boolean     hasSetting       = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "receiver action=" + intent.getAction());
        
        _ArkSSOAgent agent = _ArkSSOAgent.getInstance(context);

        // Broadcasts are ignored unless the agent is waiting or a register or setting save is
        // still pending.
        if (agent.waiting || !hasRegister || !hasSetting) {
            String code = Utils.base64Decode(intent.getStringExtra("resultcode"));

            // A missing or blank result code ends handling here, so no callback fires and both
            // pending flags keep their values.
            if (code == null || code.trim().length() == 0) {
                return;
            }
            
            if ("com.welmerex.mobileark.sso_v2.connect.rsp".equals(intent.getAction())) {
				
                String appidbase64 = intent.getStringExtra("appid");

                Log.i(TAG, "receiver appidbase64=" + appidbase64);
                
                String appid = Utils.base64Decode(appidbase64);
                
                Log.i(TAG, "receiver appid=" + appid);
                
                // Case-insensitive match against this app's package name; replies for any other
                // appid are only logged.
                if (context.getApplicationInfo().packageName.equalsIgnoreCase(appid)) {
                    if (Utils.base64Decode(intent.getStringExtra("action")).equals("getkeyandpath")) {
                        String message = Utils.base64Decode(intent.getStringExtra("resultmessage"));
                        
                        // The decoded keys and paths are stored on the agent before finishCallBack
                        // runs, so they are already set when it is called, even for a failure
                        // code.
                        agent.HEX = Utils.base64Decode(intent.getStringExtra("HEX"));
                        agent.PWD = Utils.base64Decode(intent.getStringExtra("PWD"));
                        agent.registerPath = Utils.base64Decode(intent.getStringExtra("registerpath"));
                        agent.settingPath = Utils.base64Decode(intent.getStringExtra("settingpath"));
                        
                        Log.e(TAG, "SSOCONNECT code= " + code);
                        Log.e(TAG, "SSOCONNECT message= " + message);
                        
                        // Only code "0" counts as success; any other non-blank code, such as "1",
                        // is reported as ERROR_AUTH_FAILED.
                        agent.finishCallBack(code.equals("0") ? ErrorCode.SUCCESS : ErrorCode.ERROR_AUTH_FAILED, message, _ArkSSOAgent.GETKEYANDPATH);
                    }
                    
                    // The two pending flags are checked independently, so if both are false, one
                    // savefile reply resumes the register step and then the setting step with the
                    // same code.
                    if (Utils.base64Decode(intent.getStringExtra("action")).equals("savefile")) {
                        String message = Utils.base64Decode(intent.getStringExtra("resultmessage"));
                        
                        if (!hasRegister) {
                            if (code.equals("0")) {
                                agent.continueRe();
                            } else {
                                Log.e(TAG, "SSOCONNECT code= " + code);
                                Log.e(TAG, "SSOCONNECT message= " + message);
                                agent.finishCallBack(ErrorCode.ERROR_AUTH_FAILED, message, _ArkSSOAgent.SAVEFILE);
                            }
                            // Reset after either outcome, so a later savefile broadcast is not
                            // applied to this register step again.
                            hasRegister = true;
                        }
                        if (!hasSetting) {
                            if (code.equals("0")) {
                                agent.continueSe();
                            } else {
                                Log.e(TAG, "SSOCONNECT code= " + code);
                                Log.e(TAG, "SSOCONNECT message= " + message);
                                agent.finishCallBack(ErrorCode.ERROR_AUTH_FAILED, message, _ArkSSOAgent.SAVEFILE);
                            }
                            hasSetting = true;
                        }
                        
                    }
                } else {
                    Log.e(TAG, "appid= " + appid);
                }
            }
        }
    }
}
