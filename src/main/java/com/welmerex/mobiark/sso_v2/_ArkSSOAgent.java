/*
 * Connects this app to a companion single sign-on app through broadcasts, and hands out tokens and
 * stored parameters to callers. initSSOAgent checks the network and that the companion app is
 * installed, creates the handler, and broadcasts a key-and-path request guarded by a 90-second
 * timeout. The public fields HEX, PWD, registerPath and settingPath must be filled before any
 * request can run. Asynchronous getToken and getParam read the register and settings files through
 * SSOFileUtil, and every result comes back as a message on one Handler. That handler's switch
 * drives each next step: decrypt and parse, refresh the token over HTTP on HttpMsgThread, write
 * the new token back, then call the saved listener.
 */
package com.welmerex.mobiark.sso_v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welmerex.mobiark.sso_v2.http.SSOHttpHandler;
import com.welmerex.mobiark.sso_v2.http.event.BaseRequest;
import com.welmerex.mobiark.sso_v2.http.event.GetTokenReq;
import com.welmerex.mobiark.sso_v2.http.event.GetTokenRsp;
import com.welmerex.mobiark.sso_v2.util.DomElement;
import com.welmerex.mobiark.sso_v2.util.DomParser;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobiark.sso_v2.util.SSOFileUtil;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;
import com.welmerex.mobileark.common.util.NetworkUtil;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.sdk.utils.ErrorCode;
import com.welmerex.mobileark.sso_v2.GetParamListener;
import com.welmerex.mobileark.sso_v2.GetTokenListener;
import com.welmerex.mobileark.sso_v2.SSOStatusListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class _ArkSSOAgent {
	private final String TAG = _ArkSSOAgent.class.getSimpleName();
	
	/**
	 * Action string and extra keys for broadcasts to the companion app; the appid, appversion,
	 * refresh and action values are Base64-encoded with Utils.base64Encode before being attached.
	 */
	public static final String BROADCASE_SSOCONNECT = "com.welmerex.mobileark.sso_v2.connect";
	public static final String BROADCASE_SSOCONNECT_RSP = "com.welmerex.mobileark.sso_v2.connect.rsp";
	public static final String BROADCASE_RESULTCODE ="resultcode";
	public static final String BROADCASE_APPID ="appid";
	public static final String BROADCASE_APPVERSION ="appversion";
	public static final String BROADCASE_RESULTMESSAGE ="resultmessage";
	public static final String BROADCASE_HEX ="HEX";
	public static final String BROADCASE_PWD ="PWD";
	public static final String BROADCASE_REGISTERPATH ="registerpath";
	public static final String BROADCASE_SETTINGPATH ="settingpath";
	public static final String BROADCASE_ACTION ="action";
	public static final String BROADCASE_GETKEYANDPATH ="getkeyandpath";
	public static final String BROADCASE_SAVEFILE ="savefile";
	public static final String BROADCASE_CLEAN_LOGININFO ="cleanlogininfo";
	
	
	/**
	 * Keys of the JSON object that the synchronous getToken() builds itself when a precondition
	 * fails before it delegates to SyncGetToken.
	 */
	public static final String RESULT_RESULTCODE ="resultcode";
	public static final String RESULT_RESULTMESSAGE ="resultmessage";
	public static final String RESULT_SECRETTOKEN ="secrettoken";
	
	/**
	 * Values for the type argument of finishCallBack: GETKEYANDPATH completes the connection
	 * started by initSSOAgent, and SAVEFILE completes a save started by callArkSaveFile.
	 */
	public static final int GETKEYANDPATH = 0;
	public static final int SAVEFILE = 1;
	
	/**
	 * Public and set from outside this class; every token or parameter request refuses to start
	 * while any of the four is null. HEX and PWD are given to KAesUtil to decrypt the register
	 * file and to SSOFileUtil.write to write it back.
	 */
	public String HEX;
	public String PWD;
	public String registerPath;
	public String settingPath;
	
	private static _ArkSSOAgent mInstance = null;
	private Context mContext = null;
	private Handler ssoConnetHandler;
	private GetTokenListener mListener;
	private GetParamListener  mPListener;
	private SSOStatusListener ssoConnetListener;
	private String arkpackagename = "com.welmerex.mobileark";
	/**
	 * Handler message codes; the same handler also receives message code 1062 from HttpMsgThread.
	 */
	private final int ARKCONNECTFAILED = 0;
	private final int GETNEWTOKEN = 1;
	public static final int READFILE = 1001;
	/**
	 * Holds the account, password, esn and register DOM captured by getToken(DomElement) when a
	 * refresh is needed; the settings branch builds GetTokenReq from it, and the 1062 branch
	 * stores the new token in it.
	 */
	private RegisterInfo registerInfo;
	/**
	 * True from the connect broadcast until finishCallBack(GETKEYANDPATH) or the timeout fires; it
	 * decides whether the timeout reports a connection failure.
	 */
	public boolean waiting = false;
	/**
	 * getToken and getParam mark a pending asynchronous request. Every success or failure path
	 * clears the matching flag before calling the listener, and continueRe/continueSe restart
	 * whichever is still set.
	 */
	private boolean getToken = false;
	private boolean getParam = false;
	private String mKey = "";
	
	private _ArkSSOAgent(Context context){
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Creates the single instance lazily; the context passed on later calls is ignored, and only
	 * the application context is kept.
	 */
	public static _ArkSSOAgent getInstance(Context context){
		if(mInstance == null)
			mInstance = new _ArkSSOAgent(context);
		return mInstance;
	}
	
	public void setMobilearkPackagename(String packagename){
		arkpackagename = packagename;
	}
	
	
	/**
	 * Must run on a thread with a Looper, because initHandler creates a Handler bound to the
	 * calling thread, and the asynchronous getToken and getParam post to that handler. When the
	 * network or install check fails, the listener is called synchronously and no timeout is
	 * armed.
	 */
	public  void initSSOAgent(SSOStatusListener listener){
		ssoConnetListener = listener;
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			listener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")));
			return;
		}
		Log.i(TAG, "startConnectSSO");
		initHandler();
		//ARK是否安装
		if(!isHasMobileArk(arkpackagename,mContext)){
			listener.finishCallBack(ErrorCode.ERROR_ARK_NOT_INSTALLED,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_ark_not_installed")));
			return ;
		}
		//发请求，获取密钥和路径 
		new Thread(){
			public void run() {
				// Each extra value is Base64-encoded, and refresh is always "0".
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				String packgename = mContext.getApplicationInfo().packageName;
				packgename = Utils.base64Encode(packgename);
				mapIntent.putExtra(BROADCASE_APPID, packgename);
				mapIntent.putExtra(BROADCASE_APPVERSION, Utils.base64Encode(getSoftwareVersion(mContext)));
				mapIntent.putExtra("refresh", Utils.base64Encode("0"));
				mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_GETKEYANDPATH));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//让处于停止状态的应用也能收到广播
				}
				Log.i(TAG, "startConnectSSO");
			   // 等待，如果超时则失败
			    waiting = true;
				// Arms a 90,000 ms (1000 × 90) timeout. waiting is set just before this, so the
				// flag is already true when either the timeout or the reply arrives.
				ssoConnetHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED, 1000 * 90);
				mContext.sendBroadcast(mapIntent);
				
			}
		}.start();
		
		
	}
	
	/**
	 * Completion entry for the broadcast round trips. GETKEYANDPATH forwards the result and clears
	 * waiting, so the still-queued timeout only resets the receiver flags. SAVEFILE passes code
	 * and message to the token listener with a null token and clears getToken; a pending getParam
	 * is left as it is.
	 */
	public void finishCallBack(int code, String resultMessage, int type) {
		switch (type) {
		case GETKEYANDPATH:
			if(ssoConnetListener != null)
				ssoConnetListener.finishCallBack(code, resultMessage);//通知外层应用，连接结果
			waiting = false;
			break;
		case SAVEFILE:
			if(mListener != null) {
				getToken = false;
				mListener.finishCallBack(code, resultMessage, null);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the listener and starts the chain. The register file is read (READFILE, arg2 1), then
	 * getToken(DomElement) either returns the cached token or posts GETNEWTOKEN. That leads to a
	 * settings read (arg2 2), then HttpMsgThread, then the 1062 branch, which writes the file and
	 * reports.
	 */
	public void getToken (GetTokenListener listener){
		if(!NetworkUtil.isNetworkAvailable(mContext)){
			listener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")),null);
			return ;
		}
		if(HEX ==null|| PWD==null||registerPath==null||settingPath==null){
			listener.finishCallBack(ErrorCode.ERROR_UNINIT,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")),null);
			return ;
		}
		getToken = true;
		mListener = null;
		mListener = listener;
		SSOFileUtil.read(registerPath,ssoConnetHandler,1);	
	}
	
	/**
	 * Blocking variant that returns a JSON string. Precondition failures are encoded here under
	 * the RESULT_ keys; otherwise SyncGetToken builds the whole result.
	 */
	public String getToken () {
		JSONObject result = new JSONObject();
		if(!NetworkUtil.isNetworkAvailable(mContext)){
			try {
				result.put(RESULT_RESULTCODE,ErrorCode.ERROR_NETWORK_NOT_AVAILABLE);
				result.put(RESULT_RESULTMESSAGE, mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		if(HEX ==null|| PWD==null||registerPath==null||settingPath==null){	
			try {
				result.put(RESULT_RESULTCODE, ErrorCode.ERROR_UNINIT);
				result.put(RESULT_RESULTMESSAGE, mContext.getResources()
						.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		return SyncGetToken.getToken(mContext,this,registerPath,settingPath,HEX,PWD);
	}

	/**
	 * The key "ecid" reads only the settings file and returns its ec element. Any other key reads
	 * the register file and returns the child element with that name.
	 */
	public void getParam (String key, GetParamListener listener) {
		if(!NetworkUtil.isNetworkAvailable(mContext)){
			listener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")),null);
			return ;
		}
		if(HEX ==null|| PWD==null||registerPath==null||settingPath==null){
			listener.finishCallBack(ErrorCode.ERROR_UNINIT,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")),null);
			return ;
		}
		getParam = true;		
		mKey = key;
		mPListener = null;
		mPListener = listener;
		if(key.equals("ecid"))
			getSettings();
		else
			SSOFileUtil.read(registerPath,ssoConnetHandler,1);
	}

	/**
	 * Chooses between the cached token and a refresh. tokentimeout is treated as epoch
	 * milliseconds, and a refresh happens when it is empty or less than 60,000 ms away. For
	 * example, now + 30,000 gives 30,000 < 60,000, so a refresh; now + 120,000 returns the stored
	 * token.
	 */
	private void getToken(DomElement register) {
		String tokentimeout = "";
		String token = "";
		if(register == null){
			Log.e(TAG,"register is null");
			getToken = false;
			mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
					.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_register_failed")),null);
			return;
		}
		DomElement tokentimeout_ = register.selectChildNode("tokentimeout");
		if(null != tokentimeout_)
			tokentimeout = tokentimeout_.getText();
		if(TextUtils.isEmpty(tokentimeout) || Long.valueOf(tokentimeout) - (new Date().getTime()) < 60000){
			registerInfo = null;
			registerInfo = new RegisterInfo();
			registerInfo.register = register;
			DomElement account_ = register.selectChildNode("account");
			if(null != account_)
				registerInfo.account = account_.getText();
			DomElement password_ = register.selectChildNode("password");
			if(null != password_)
				registerInfo.password = password_.getText();
			DomElement esn_ = register.selectChildNode("esn");
			if(null != esn_)
				registerInfo.esn = esn_.getText();
			// The refresh goes through the handler, so the settings file is read next and the
			// request is built in the READFILE case 2 branch.
			ssoConnetHandler.sendEmptyMessage(GETNEWTOKEN);
		}else{
			DomElement token_ = register.selectChildNode("token");
			if(null != token_)
				token = token_.getText();
			getToken = false;
			mListener.finishCallBack(ErrorCode.SUCCESS,null,token);
		}	
	}
	
	/**
	 * Returns an empty string when the requested element is absent.
	 */
	private void getParam(DomElement register) {
		String value = "";
		if(register == null){
			Log.e(TAG,"register is null");
			getParam = false;
			mPListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources().
					getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_register_failed")),null);
			return;
		}
		// mKey is overwritten, so a retry through continueRe/continueSe asks for "account"
		// directly and reaches the same element.
		if(mKey.equals("loginname")){
			mKey = "account";
		}
		DomElement value_ = register.selectChildNode(mKey);
		if(null != value_)
			value = value_.getText();
		getParam = false;
		mPListener.finishCallBack(ErrorCode.SUCCESS, null, value);
		
	}
	
	/**
	 * Restarts any pending request from its first file read, using the saved key and listeners;
	 * continueSe behaves the same way.
	 */
	public void continueRe(){
		if(getToken)
			getToken(mListener);
		if(getParam)
			getParam(mKey, mPListener);
	}
	
	public void continueSe(){
		if(getToken)
			getToken(mListener);
		if(getParam)
			getParam(mKey, mPListener);
	}

	
	/**
	 * Broadcast with only the clean flag: no app id and no action, and no timeout is armed.
	 */
	public void cleanArkLoginInfo() {
		Log.d(TAG, "clean ark");
		//发请求，清除ARK登录信息
		new Thread(){
			public void run() {
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				mapIntent.putExtra(BROADCASE_CLEAN_LOGININFO, "0");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//让处于停止状态的应用也能收到广播
				}
				Log.i(TAG, "startConnectArkcleanArk");
				mContext.sendBroadcast(mapIntent);
			}
		}.start();	
		
	}
	
	/**
	 * Unlike initSSOAgent, this does not set waiting, and it replaces any queued timeout so that
	 * only one ARKCONNECTFAILED is pending.
	 */
	private	void callArkSaveFile() {
		//发请求，让ARK保存文件
		new Thread(){
			public void run() {
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				String packgename = mContext.getApplicationInfo().packageName;
				packgename = Utils.base64Encode(packgename);
				mapIntent.putExtra(BROADCASE_APPID, packgename);
				mapIntent.putExtra(BROADCASE_APPVERSION, Utils.base64Encode(getSoftwareVersion(mContext)));
				mapIntent.putExtra("refresh", Utils.base64Encode("0"));
				mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_SAVEFILE));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);//让处于停止状态的应用也能收到广播
				}
				Log.i(TAG, "startConnectArkSaveFile");
			   // 等待，如果超时则失败；取代之前尚未到时的超时
				ssoConnetHandler.removeMessages(ARKCONNECTFAILED);
				ssoConnetHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED, 1000 * 90);
				mContext.sendBroadcast(mapIntent);
			}
		}.start();
	}
	
	
	/**
	 * Rebuilt on every initSSOAgent, so all listener callbacks below run on the thread that called
	 * initSSOAgent.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		ssoConnetHandler = null;
		ssoConnetHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Reports a connection failure only while still waiting. Pending requests fail
				// only if a file read marked a file missing (hasRegister or hasSetting false).
				// Both flags are then reset to true, so the next timeout starts clean.
				case ARKCONNECTFAILED: {
					if(waiting) {
						//连接失败，通知外层应用
						ssoConnetListener.finishCallBack(ErrorCode.ERROR_CANNOT_CONNECT_ARK,
								mContext.getResources().getString(Utils.getResourcesIdentifier(
										mContext, "R.string.sso_connect_ark_failed")));//通知外层应用，连接结果
						waiting = false;
					}
					if(SsoArkConnectReceiver.hasRegister == false || SsoArkConnectReceiver.hasSetting == false) {
						if(getToken) {
							getToken = false;
							mListener.finishCallBack(ErrorCode.ERROR_CANNOT_CONNECT_ARK,
									mContext.getResources().getString(Utils.getResourcesIdentifier(
											mContext, "R.string.sso_connect_ark_failed")),null);
						}
						if(getParam) {
							getParam = false;
							mPListener.finishCallBack(ErrorCode.ERROR_CANNOT_CONNECT_ARK,
									mContext.getResources().getString(Utils.getResourcesIdentifier(
											mContext, "R.string.sso_connect_ark_failed")),null);
						}
					}
					SsoArkConnectReceiver.hasRegister = true;
					SsoArkConnectReceiver.hasSetting = true;
					break;
				}
				case GETNEWTOKEN:{
					getSettings();
					break;
				}

				case READFILE:{	
					// arg2 selects the file: 1 is register, 2 is settings. arg1 -1 marks the file
					// missing in SsoArkConnectReceiver and asks the companion app to save it,
					// leaving the request pending. -2 fails pending requests with the read-timeout
					// message. Otherwise msg.obj holds the contents.
					switch (msg.arg2) {
					case 1:{
						if(msg.arg1 == -1){
							SsoArkConnectReceiver.hasRegister = false;
							callArkSaveFile();
							return;
						}
						if(msg.arg1 == -2) {
							if(getToken){
								getToken = false;
								mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
										.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_readfile_timeout")),null);
						    }
							if(getParam){
								getParam = false;
								mPListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
										.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_readfile_timeout")),null);
							}
							return;
						}
						// The register contents are AES-decrypted with HEX and PWD before parsing;
						// a decryption failure fails both kinds of pending request.
						String registerXml = (String)msg.obj;
						try {
							registerXml = KAesUtil.getInstance(HEX,PWD).decrypt(registerXml);
						} catch (Exception e) {
							e.printStackTrace();
							//解密失败
							if(getToken){
								getToken = false;
								mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
									.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_decrypt_register_failed")),null);
						     }
							if(getParam){
								getParam = false;
								mPListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
										.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_decrypt_register_failed")),null);
						     }
							return;
						}
						// A null DOM is handled inside getToken(DomElement) and
						// getParam(DomElement). Both run when both kinds of request are pending.
						DomElement dom = DomParser.parseXmlText(registerXml);
						if(getToken)
							getToken(dom);
						if(getParam)
							getParam(dom);
						break;
						}
					case 2: {

						if(msg.arg1 == -1){
							SsoArkConnectReceiver.hasSetting = false;
							callArkSaveFile();
							return;
						}
						if(msg.arg1 == -2){
							if(getToken) {
								getToken = false;
								mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
									.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_readfile_timeout")),null);
							}
							if(getParam){
								getParam = false;
								mPListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
										.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_readfile_timeout")),null);
							}
							return;
						}
						// Settings contents are parsed directly, without decryption.
						SettingInfo settingInfo = new SettingInfo();
						String settingXml = (String)msg.obj;
						DomElement dom = DomParser.parseXmlText(settingXml);
						if(dom == null){
							if(getToken) {
								getToken = false;
								mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
									.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_setting_failed")),null);
							}
							if(getParam) {
								getParam = false;
								mPListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,mContext.getResources()
										.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_setting_failed")),null);
							}
							Log.e(TAG, "dom is null");
							return;
						}
						
						DomElement ip_ = dom.selectChildNode("ip");
						if(null != ip_)
							settingInfo.setIp(ip_.getText());
						DomElement port_ = dom.selectChildNode("port");
						if(null != port_)
							settingInfo.setPort(port_.getText());
						DomElement ec_ = dom.selectChildNode("ec");
						if(null != ec_)
							settingInfo.setEcid(ec_.getText());
						
						// A pending getParam takes priority: it returns the ec value, and the
						// branch ends without building a token request.
						if(getParam) {
							getParam = false;
							mPListener.finishCallBack(ErrorCode.SUCCESS,null, settingInfo.getEcid());
							return;
						}
						// registerInfo is set only when getToken(DomElement) decides on a refresh;
						// without it there is nothing to send.
						if(registerInfo == null){
							Log.e(TAG,"registerInfo == null" + "getParam = " + getParam);
							return;
						}
						GetTokenReq req = new GetTokenReq(settingInfo,registerInfo.account,
								registerInfo.password,registerInfo.esn);
						GetTokenRsp rsp = new GetTokenRsp();
						// The HTTP call runs on its own thread and posts its response back to this
						// handler.
						new HttpMsgThread(mContext, req, rsp).start();
						break;
					}
							
					default:
						break;
					}
					break;
				}
				// Reply from HttpMsgThread, identified by the response's message number. Result
				// code "1" is reported as a wrong password.
				case 1062:{
					//新获取token的请求回调；返回后判断密码是否正确；请求成功后，更新register
					GetTokenRsp rsp = (GetTokenRsp)msg.obj;
					if("1".equals(rsp.getResultcode())){
						getToken = false;
						cleanArkLoginInfo();
						try {
							// Blocks the handler thread for 300 ms after starting the clean
							// broadcast thread, then reports.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mListener.finishCallBack(ErrorCode.ERROR_GETTOKEN_WRONG_PASSWORD,
								mContext.getResources()
								.getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_wrong_password")),null);
						return;
					}
					if(!rsp.isOK()){
						getToken = false;
						mListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, rsp.getResultmessage(),null);
						return;
					}
					getToken = false;
					//成功
					registerInfo.token = rsp.getSecretToken();
					// The timeout from the response is in seconds and is turned into an absolute
					// epoch-millisecond deadline. For example, 3600 gives now + 3,600,000, which
					// the next getToken compares against its 60,000 ms margin.
					registerInfo.tokentimeout = String.valueOf((new Date().getTime())+Long.valueOf(rsp.getTokenTimeout()) * 1000);
					// The refreshed register info is written back to registerPath with HEX and
					// PWD, so later calls can reuse the token without an HTTP request.
					SSOFileUtil.write(registerPath,registerInfo,HEX,PWD);
					mListener.finishCallBack(ErrorCode.SUCCESS, null, rsp.getSecretToken());
					break;
				}
				default:
					break;
				}
			};
		};
	}
	
	
/**
 * The result arrives as a READFILE message handled by the arg2 2 branch.
 */
private void getSettings() {
	SSOFileUtil.read(settingPath,ssoConnetHandler,2);
	
}

	/**
	 * Returns an empty string when the version cannot be read.
	 */
	private String getSoftwareVersion(Context context) {
		String str = "";
		try {
			PackageInfo pkinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			str = pkinfo.versionName;
			return str;
		} catch (Exception e) {
			// 取不到版本号时返回空串
		}
		return str;
	}
	
	// packagename 可以是用 | 分隔的多个包名
	private boolean isHasMobileArk(String packagename,Context context){
		// An empty name falls back to the default package. Otherwise the result is true when any
		// "|"-separated package is installed; for example, "a|b" with only b installed gives true.
		boolean hasinstalled = false;
		String defaultname = "com.welmerex.mobileark";
		PackageInfo packageinfo = null;
		String[] ssppackages = TextUtils.isEmpty(packagename)?null:packagename.split("\\|");

		if (ssppackages == null) {
			packageinfo = getPackageInfo(defaultname,context);
			Log.i(TAG, "HasMobileArk "+defaultname);
			if (packageinfo != null) {
				hasinstalled = true;
				Log.i(TAG, "HasMobileArk "+packageinfo.packageName+"--"+packageinfo.versionName);
			}
		} else {
			Log.d(TAG,"ssppackages.size()=" + ssppackages.length);
			for (String pag:ssppackages) {
				if (!TextUtils.isEmpty(pag)) {
					packageinfo = getPackageInfo(pag,context);
				}
				Log.i(TAG, "HasMobileArk "+pag);
				if (packageinfo != null) {
					hasinstalled = true;
					Log.i(TAG, "HasMobileArk "+packageinfo.packageName+"--"+packageinfo.versionName);
				}
			}

		}

		return hasinstalled;
	}
	
	/**
	 * Returns null instead of throwing when the package is not installed.
	 */
	private PackageInfo getPackageInfo(String packagename,Context context){
		PackageInfo packageinfo = null;
		try {
			packageinfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageinfo = null;
		}
		return packageinfo;
	}
	
	
	/**
	 * Sends one request on a background thread and stores a CusHttpException's number in the
	 * response. The response is always posted to ssoConnetHandler, on success or failure, with
	 * what set to response.getMsgno().
	 */
	private class HttpMsgThread extends Thread {
		private BaseRequest request = null;
		private BaseResponse response = null;
		private Context context = null;

		public HttpMsgThread(Context context,BaseRequest request, BaseResponse response) {
			this.request = request;
			this.response = response;
			this.context = context;
		}

		@Override
		public void run() {
			try {
				SSOHttpHandler handler = new SSOHttpHandler(context);
				handler.sendMessage(request, response);
				Log.d(getClass().getSimpleName(), "sendhttp over...");

			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof CusHttpException) {
					CusHttpException cEx = (CusHttpException) e;
					response.setInteralErrorNo(cEx.getExNo());
				}
			}
			Message msg = new Message();
			msg.what = response.getMsgno();
			msg.obj = response;
			ssoConnetHandler.sendMessage(msg);
		}
	}

}
