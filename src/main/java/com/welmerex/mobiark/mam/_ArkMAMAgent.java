/*
 * Connects this app to a separately installed Ark package and loads the settings it provides.
 * initMAMAgent broadcasts a getkeyandpath request, then continueRe reads the plain setting file
 * and then the encrypted register file through mamHandler, filling SettingInfo and esn before the
 * status listener gets SUCCESS. checkAppVersion, showGestureView and onResume refuse to run until
 * mSettingInfo, esn, HEX and registerPath are all set. File reads, the 90 s connect timeout, the
 * five-failure gesture signal and HTTP replies all return through the one mamHandler, whose what
 * and arg2 codes pick the next step. A missing file triggers a savefile broadcast and starts the
 * wait again.
 */
package com.welmerex.mobiark.mam;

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

import com.welmerex.mobiark.mam.http.MAMHttpHandler;
import com.welmerex.mobiark.mam.http.event.AppVersionCheckReq;
import com.welmerex.mobiark.mam.http.event.AppVersionCheckRsp;
import com.welmerex.mobiark.mam.http.event.BaseRequest;
import com.welmerex.mobiark.mam.util.DomElement;
import com.welmerex.mobiark.mam.util.DomParser;
import com.welmerex.mobiark.mam.util.MAMFileUtil;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;
import com.welmerex.mobileark.common.util.NetworkUtil;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.mam.CheckAppVersionListener;
import com.welmerex.mobileark.mam.MAMGestureListener;
import com.welmerex.mobileark.mam.MAMStatusListener;
import com.welmerex.mobileark.mam.ui.GesturesActivity;
import com.welmerex.mobileark.sdk.utils.ErrorCode;

import java.util.Date;

public class _ArkMAMAgent {
	private final String TAG = _ArkMAMAgent.class.getSimpleName();
	
	/**
	 * Action used by every broadcast to the Ark package; the BROADCASE_ keys below name its
	 * extras.
	 */
	public static final String BROADCASE_SSOCONNECT = "com.welmerex.mobileark.sso_v2.connect";
	public static final String BROADCASE_SSOCONNECT_RSP = "com.welmerex.mobileark.sso_v2.connect.rsp";
	public static final String BROADCASE_RESULTCODE = "resultcode";
	public static final String BROADCASE_APPID = "appid"; 
	public static final String BROADCASE_APPVERSION = "appversion";
	public static final String BROADCASE_RESULTMESSAGE = "resultmessage";
	public static final String BROADCASE_HEX = "HEX";
	public static final String BROADCASE_PWD = "PWD";
	public static final String BROADCASE_SETTINGPATH = "settingpath";
	public static final String BROADCASE_REGISTERPATH = "registerpath";	
	public static final String BROADCASE_ACTION= "action";
	public static final String BROADCASE_GETKEYANDPATH= "getkeyandpath";
	public static final String BROADCASE_SAVEFILE= "savefile";
	public static final String BROADCASE_CLEAN_LOGININFO= "cleanlogininfo";
	
	
	/**
	 * The what code for the connect timeout; READFILE and CLEARARK are the other named codes
	 * mamHandler handles, and 1061 arrives from HttpMsgThread.
	 */
	private final int ARKCONNECTFAILED = 0;
	public static final int READFILE = 1001;
	public static final int CLEARARK = 1002;
		
	private MAMStatusListener mamConnetListener;  //mam连接listener
	/**
	 * Single shared instance created by getInstance.
	 */
	private static _ArkMAMAgent mInstance;
	private Context mContext;
	private SettingInfo mSettingInfo; //setting信息信息
	/**
	 * May hold several package names separated by '|'; both isHasMobileArk and sendArkBroadcast
	 * split it that way.
	 */
	private String arkPackageName = "com.welmerex.mobileark";
	/**
	 * True while a connect or savefile broadcast awaits its answer; the timeout message reports
	 * failure only while this is true.
	 */
	public boolean waiting = false;
	/**
	 * Created by initHandler, so initMAMAgent must run before any file read, broadcast or HTTP
	 * reply posts to it.
	 */
	public Handler mamHandler;	
	/**
	 * HEX and PWD are passed together to KAesUtil to decrypt the register file; the guards below
	 * check only HEX for null.
	 */
	public String HEX; //hex
	public String PWD; //pwd
	public String settingPath; //setting路径
	public String registerPath; //register路径
	private CheckAppVersionListener mCheckAppVersionListener;  //检测更新listener
	private MAMGestureListener mamGestureListener;  //手势listener
	private String gPassword; //手势密码
	/**
	 * Gesture interval in milliseconds, set by the time-check step.
	 */
	private int interval;
	private boolean isPad = false;//是否是pad(用于控制手势屏幕是否补全)
	/**
	 * Taken from the register file's esn node; the guards treat a non-null value as proof that
	 * connect has finished.
	 */
	private String esn;//设备id

	/**
	 * Builds the instance on the first call; later calls return that same instance and ignore the
	 * context they pass.
	 */
	public static _ArkMAMAgent getInstance(Context mContext) {
		if (mInstance == null) {
			mInstance = new _ArkMAMAgent(mContext);
		}
		return mInstance;
	}
	
	/**
	 * 构造函数
	 * @param context
	 */
	private _ArkMAMAgent(Context context){
		mContext = context;
	}
	
	/**
	 * 设置mobileark packagename
	 * @param packagename
	 */
	public void setMobilearkPackagename(String packagename) {
		arkPackageName = packagename;
	}
	
	/**
	 * 设置是否是平板
	 * @param isPad
	 */
	public void setIsPad(boolean isPad) {
		this.isPad = isPad;
	}
	
	/** 
	 * 初始化ArkMAMAgent
	 */
	public void initMAMAgent(MAMStatusListener connetListener){
		// Stored before the checks so the handler's later connect results reach this listener.
		mamConnetListener = connetListener;
		if (!NetworkUtil.isNetworkAvailable(mContext)){
			connetListener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")));
			return;
		}
		
		Log.i(TAG, "startConnectMAM");
		// The handler must exist before the thread below posts the timeout to it.
		initHandler();
		if(!isHasMobileArk(arkPackageName, mContext)){
			connetListener.finishCallBack(ErrorCode.ERROR_ARK_NOT_INSTALLED, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_ark_not_installed")));
			return;
		}
				
		new Thread(){
			@Override
			public void run() {
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				// Every extra value is base64-encoded, and refresh is always "0" in this request.
				String packgename = mContext.getApplicationInfo().packageName;
				packgename = Utils.base64Encode(packgename);
				mapIntent.putExtra(BROADCASE_APPID,packgename);
				mapIntent.putExtra(BROADCASE_APPVERSION,Utils.base64Encode(getSoftwareVersion(mContext)));
				mapIntent.putExtra("refresh",Utils.base64Encode("0"));
				mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_GETKEYANDPATH));
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the Ark package even if
				// it is in the stopped state; the flag exists only from API 12.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				Log.i(TAG, "startConnectMAM");
				// waiting is set before the 90 s timeout is queued. A savefile request replaces it;
				// when it fires it reports code 2 only if continueRe/continueGe have not cleared
				// waiting by then.
				waiting = true;
				mamHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED,90*1000);
				sendArkBroadcast(mapIntent);
			}
		}.start();
	}
	
	/**
	 * 检测更新
	 * @param appId
	 * @param appVersion
	 * @param appType
	 * @param listener
	 */
	public void checkAppVersion(String appId, String appVersion, String appType, CheckAppVersionListener listener){
		// Kept so the 1061 case in mamHandler can deliver the reply.
		this.mCheckAppVersionListener = listener;
		if (!NetworkUtil.isNetworkAvailable(mContext)){
			listener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_network_not_available")), null, null, null, null);
			return;
		}
		
		// All four values come from the connect flow, and esn is set only when the register file
		// is read, so this check passes only after the register step has run.
		if (mSettingInfo == null || esn == null || HEX == null || registerPath == null) {
			listener.finishCallBack(ErrorCode.ERROR_UNINIT, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")), null, null, null, null);
			return;
		}
		
		// Builds the request from the setting's ec value and the device id read from the register
		// file.
		AppVersionCheckReq req = new AppVersionCheckReq(
				mSettingInfo, appId,
				mSettingInfo.getEcid(), appVersion,appType,esn);

		AppVersionCheckRsp rsp = new AppVersionCheckRsp();
		try {
			//发送http请求
			HttpMsgThread thread = new HttpMsgThread(mContext, req, rsp);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示手势view
	 * @param listener
	 */
	public void showGestureView(MAMGestureListener listener) {
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			listener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE, mContext
					.getResources()
					.getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.sso_network_not_available")));
			return;
		}
		
		if (mSettingInfo == null || esn == null || HEX == null || registerPath == null) {
			listener.finishCallBack(ErrorCode.ERROR_UNINIT, mContext
					.getResources()
					.getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.sso_agent_uninit")));
			return;
		}
		
		mamGestureListener = null;
		mamGestureListener = listener;
		// Reads the register file synchronously here, unlike onResume, which reads it through the
		// handler.
		String registerXml = MAMFileUtil.read(registerPath);
		if (registerXml == null) {
			listener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,
					mContext.getResources().getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.sso_file_io_error")));
			return;
		}
		
		try {
			registerXml = KAesUtil.getInstance(HEX, PWD).decrypt(registerXml);
		} catch (Exception e) {
			listener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,
					mContext.getResources().getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.sso_agent_decrypt_register_failed")));

			return;
		}
	
		// 解析成xml文档
		DomElement dom = DomParser.parseXmlText(registerXml);
		if (dom == null) {
			Log.e(TAG, "dom is null");
			listener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED,
					mContext.getResources().getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.sso_agent_parse_register_failed")));
			return;
		}

		// 获取手势密码
		DomElement gPassword_ = dom.selectChildNode("gesturespassword");
		if (null != gPassword_) {
			gPassword = gPassword_.getText();
		}
		// gPassword is a field, so if the node is absent it keeps whatever an earlier read left in
		// it.
		if (gPassword == null || gPassword.length() < 1) {
			listener.finishCallBack(ErrorCode.ERROR_NO_GESTURE_PASSWORD_FOUND,
					mContext.getResources().getString(
							Utils.getResourcesIdentifier(mContext,
									"R.string.gesture_password_empty")));
			return;
		}
		Intent intent = new Intent(mContext, GesturesActivity.class);
		intent.putExtra("password", gPassword);
		intent.putExtra("isPad", isPad);
		// 控制手势Activity在最前端
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	/**
	 * 写入退出时间
	 */
	public void onPause(){
		// Stores the pause time using flag false; the arg2 3 step compares the current time with
		// it on resume.
		MAMFileUtil.writeTime(mContext, registerPath, false);
	}
	
	/**
	 * 判断时间间隔是否达到手势界面需要弹出的时间间隔
	 * @param gestureListener
	 */
	public void onResume(MAMGestureListener gestureListener) {
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			gestureListener.finishCallBack(ErrorCode.ERROR_NETWORK_NOT_AVAILABLE,
					mContext.getResources()
							.getString(
									Utils.getResourcesIdentifier(mContext,
											"R.string.sso_network_not_available")));
			return;
		}
		
		if (mSettingInfo == null || esn == null || HEX == null || registerPath == null) {
			gestureListener.finishCallBack(ErrorCode.ERROR_UNINIT, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")));
			return;
		}
		
		mamGestureListener = null;
		mamGestureListener = gestureListener;
		// The result arrives as READFILE with arg2 3, and that step decides whether the gesture
		// screen appears.
		MAMFileUtil.read(registerPath, mamHandler, 3);
	}
	
	/**
	 * 清除时间 使手势界面再次弹出
	 */
	public void cleanTime(){
		// Writes with flag true instead of onPause's false; the CLEARARK case calls this after the
		// gesture failure is reported.
		MAMFileUtil.writeTime(mContext, registerPath, true);
	}
	
	/**
	 * 继续读取并解析setting
	 */
	public void continueRe() {
		// The reply comes as READFILE with arg2 2, and its success path chains into the register
		// read, which ends the connect flow. Clearing waiting stops the pending timeout from
		// reporting failure.
		MAMFileUtil.read(settingPath, mamHandler, 2);
		waiting = false;
	}
	
	/**
	 * 继续读取并解析register 比对时间间隔
	 */
	public void continueGe() {
		MAMFileUtil.read(registerPath, mamHandler, 3);
		waiting = false;
	}
	
	/**
	 * Asks the Ark package to clear its login info; this sends only the clean flag, not
	 * base64-encoded, with no app id and no timeout.
	 */
	public void cleanArkLoginInfo(){
		Log.d(TAG, "clean ark");
		new Thread() {
			@Override
			public void run() {
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				mapIntent.putExtra(BROADCASE_CLEAN_LOGININFO, "0");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				Log.i(TAG, "startConnectArkcleanArk");
				sendArkBroadcast(mapIntent);
			}
		}.start();
	}
	
	/**
	 * 按类型回调结果(1:连接 2:手势)
	 */
	public void finishCallBack(int result, int type, String msgs){
		// Messages are passed as given: the receiver has already decoded the connect message.
		// Other types are ignored.
		switch (type){
		// Type 1 goes to the connect listener and type 2 to the gesture listener.
		case 1: mamConnetListener.finishCallBack(result, msgs);
			break;
		case 2: mamGestureListener.finishCallBack(result, msgs);
			break;
		}
	}
	
	/**
	 * 初始化Handler 处理消息
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		// The no-argument Handler binds to the calling thread's Looper, so initMAMAgent must run
		// on a thread that has one, usually the main thread.
		mamHandler = null;
		mamHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case ARKCONNECTFAILED:
					// A timeout that fires after continueRe or continueGe has cleared waiting is
					// ignored.
					if(waiting){
						mamConnetListener.finishCallBack(ErrorCode.ERROR_CANNOT_CONNECT_ARK, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_connect_ark_failed")));
						waiting = false;
					}
					break;
				case READFILE:
					// arg2 names the step (1 register, 2 setting, 3 time check). arg1 -1 means the
					// file is missing, -2 means the read timed out, and any other value means obj
					// holds the file text.
					switch (msg.arg2){
					case 1: //读register
						if (msg.arg1 == -1){ //文件不存在
							// Marks the savefile request as part of the connect flow (type 1); the
							// time-check step uses type 2 instead.
							MAMArkConnectReceiver.type = 1;
							callArkSaveFile();
						}
						else if (msg.arg1 == -2) { //超时
							mamConnetListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, mContext
									.getResources()
									.getString(
											Utils.getResourcesIdentifier(mContext,
													"R.string.sso_agent_readfile_timeout")));
						}
						else {
							String registerXml = (String) msg.obj;
							
							try {
								// The register file is AES-encrypted with the key material from
								// the connect broadcast.
								registerXml = KAesUtil.getInstance(HEX, PWD).decrypt(registerXml);
							} catch (Exception e) {
								e.printStackTrace();
								
								mamConnetListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, mContext
										.getResources()
										.getString(
												Utils.getResourcesIdentifier(mContext,
														"R.string.sso_agent_decrypt_register_failed")));

								return;
							}
						
							// 解析成xml文档
							DomElement dom = DomParser.parseXmlText(registerXml);
							if (dom == null) {
								Log.e(TAG, "dom is null");
								mamConnetListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, mContext
										.getResources()
										.getString(
												Utils.getResourcesIdentifier(mContext,
														"R.string.sso_agent_parse_register_failed")));
								return;
							}
							
							//提取id
							DomElement esn_ = dom.selectChildNode("esn");
							if (null != esn_) {
								// If the esn node is missing, esn stays null and the guards in
								// later calls keep failing with ERROR_UNINIT.
								esn = esn_.getText();
							}

							// Reached only after the setting step and then this register step have
							// both succeeded.
							mamConnetListener.finishCallBack(ErrorCode.SUCCESS, null);
						}	
						break;
					case 2: //读setting
						if (msg.arg1 == -1){
							//文件不存在
							MAMArkConnectReceiver.type = 1;
							callArkSaveFile();
						}
						else if (msg.arg1 == -2) {
							//超时
							mamConnetListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, mContext
									.getResources()
									.getString(
											Utils.getResourcesIdentifier(mContext,
													"R.string.sso_agent_readfile_timeout")));
						}
						else {
							// The setting file is parsed as plain XML, not decrypted like the
							// register file.
							mSettingInfo = new SettingInfo();
							String settingXml = (String) msg.obj;
							
							// 解析成xml文档
							DomElement dom = DomParser.parseXmlText(settingXml);
							if (dom == null) {
								Log.e(TAG, "dom is null");
								mamConnetListener.finishCallBack(ErrorCode.ERROR_SYSTEM_FAILED, mContext
										.getResources()
										.getString(
												Utils.getResourcesIdentifier(mContext,
														"R.string.sso_agent_parse_setting_failed")));
								return;
							}

							// 获取ip
							DomElement ip_ = dom.selectChildNode("ip");
							if (null != ip_) {
								mSettingInfo.setIp(ip_.getText());
							}

							// 获取port
							DomElement port_ = dom.selectChildNode("port");
							if (null != port_) {
								mSettingInfo.setPort(port_.getText());
							}
							
							// 获取ec
							DomElement ec_ = dom.selectChildNode("ec");
							if (null != ec_) {
								mSettingInfo.setEcid(ec_.getText());
							}
							
							// Chains into the register read (arg2 1), which finishes the connect
							// flow.
							MAMFileUtil.read(registerPath, mamHandler, 1);
						}	
						break;
					case 3: //读时间
						if (msg.arg1 == -1){ //文件不存在
							MAMArkConnectReceiver.type = 2;
							callArkSaveFile();
						}
						else if (msg.arg1 == -2) { //超时
							// In the gesture check, a timeout, decrypt error or parse error is
							// only logged; no listener is called.
							Log.e(TAG, mContext
									.getResources()
									.getString(
											Utils.getResourcesIdentifier(mContext,
													"R.string.sso_agent_readfile_timeout")));
						}
						else {
							String registerXml = (String) msg.obj;
							
							try {
								registerXml = KAesUtil.getInstance(HEX, PWD).decrypt(registerXml);
							} catch (Exception e) {
								Log.e(TAG, mContext
										.getResources()
										.getString(
												Utils.getResourcesIdentifier(mContext,
														"R.string.sso_agent_decrypt_register_failed")));
								return;
							}
							
							DomElement dom = DomParser.parseXmlText(registerXml);
							if (dom == null) {
								Log.e(TAG, "dom is null");
								return;
							}
							
							//间隔
							DomElement interval_ = dom.selectChildNode("gesturesintervaltime");
							String sInterval = "";
							if (null != interval_) {
								// The file holds seconds, and appending "000" turns them into
								// milliseconds: "60" becomes "60000", that is 60 s.
								sInterval = interval_.getText()+"000";
							}
							
							//密码
							DomElement gPassword_ = dom.selectChildNode("gesturespassword");
							if (null != gPassword_) {
								gPassword = gPassword_.getText();
							}
							// Without a gesture password there is nothing to verify, so no gesture
							// screen is shown.
							if (gPassword == null || gPassword.length() < 1) {
								return;
							}
							
							// With no interval node, sInterval stays "" and the default of 180000
							// ms (3 minutes) applies.
							if(sInterval == null || sInterval.length() < 1) {
								interval = 180000;
							}else {
								interval = Integer.valueOf(sInterval);
							}
							
							//获得上一次退出时间
							Long timePause = MAMFileUtil.readTime(mContext,
									registerPath);
							// No stored pause time, or -1, means there is no pause to measure
							// from, so nothing is shown.
							if (timePause == null || timePause == -1)
								return;
							
							// 比较时间睡眠间隔，如果大于限制值，弹出手势密码
							if ((new Date().getTime() - timePause) > interval) {
								Intent intent = new Intent(mContext,
										GesturesActivity.class);
								intent.putExtra("password", gPassword);
								intent.putExtra("isPad", isPad);
								// 控制手势Activity在最前端
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
							}
						}	
						break;
					}
					break;
				case CLEARARK:
					// Sent after five failed gestures: the gesture listener gets the failure, then
					// cleanTime writes the time with flag true.
					finishCallBack(ErrorCode.ERROR_GESTURE_FAILED_5TIMES, 2, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext,"R.string.gesture_password_wrong")));
					cleanTime();
					break;
				case 1061: //检测更新返回
					// Any 1061 message is cast to AppVersionCheckRsp; isOK picks SUCCESS or
					// ERROR_SYSTEM_FAILED, and the update fields are passed through.
					AppVersionCheckRsp rsp = (AppVersionCheckRsp) msg.obj;
					mCheckAppVersionListener.finishCallBack(rsp.isOK()?ErrorCode.SUCCESS:ErrorCode.ERROR_SYSTEM_FAILED, rsp.getResultmessage(), rsp.getUpdateFlag(), rsp.getDownloadUrl(), rsp.getFileSize(), rsp.getUpdateScription());
					break;
				}
			}
		};
	}
	
	/**
	 * 发送广播 通知ark写文件
	 */
	private void callArkSaveFile() {
		// Same request as the connect broadcast but with action savefile. It re-arms waiting and
		// replaces the pending 90 s timeout with a new one.
		Log.e("arksave", "not exits");
		new Thread(){
			@Override
			public void run() {
				Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
				String packgename = mContext.getApplicationInfo().packageName;
				packgename = Utils.base64Encode(packgename);
				mapIntent.putExtra(BROADCASE_APPID,packgename);
				mapIntent.putExtra(BROADCASE_APPVERSION,Utils.base64Encode(getSoftwareVersion(mContext)));
				mapIntent.putExtra("refresh",Utils.base64Encode("0"));
				mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_SAVEFILE));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				Log.i(TAG, "startConnectArkSaveFile");
				waiting = true;
				mamHandler.removeMessages(ARKCONNECTFAILED);
				mamHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED,90*1000);
				sendArkBroadcast(mapIntent);
			}
		}.start();
	}
	
	/**
	 * 向已安装的mobileark发送广播
	 * @param intent
	 */
	private void sendArkBroadcast(Intent intent) {
		// For example, "a|b" sends to both a and b if they are installed; an empty setting falls
		// back to the default package.
		String[] packages = TextUtils.isEmpty(arkPackageName)
				? new String[] { "com.welmerex.mobileark" }
				: arkPackageName.split("\\|");
		for (String pkg : packages) {
			if (!TextUtils.isEmpty(pkg) && getPackageInfo(pkg, mContext) != null) {
				// Each target gets its own copy, because setPackage changes the intent it is
				// called on.
				Intent target = new Intent(intent);
				target.setPackage(pkg);
				mContext.sendBroadcast(target);
			}
		}
	}
	
	/**
	 * 发起http请求的线程
	 *
	 */
	private class HttpMsgThread extends Thread {
	    /**
	     * The response is filled in place by MAMHttpHandler and then posted to mamHandler as
	     * msg.obj.
	     */
	    private BaseRequest request = null;  
	    private BaseResponse response = null;
	    private Context context;
	    
	    public HttpMsgThread(Context context, BaseRequest request,
	            BaseResponse response) {
	        super();
	        this.request = request;
	        this.response = response;
	        this.context = context;
	    }

	    @Override
	    public void run() {
	        try {
	            try {
	                MAMHttpHandler handler = new MAMHttpHandler(context);
	                // On a CusHttpException the response takes its error number, so the handler
	                // still receives a message; any other exception leaves the response as it was.
	                handler.sendMessage(this.request, this.response);
	                Log.d(getClass().getSimpleName(), "sendhttp over...");
	            } catch (Exception e) {
	                e.printStackTrace();
	                if (e instanceof CusHttpException) {
	                    CusHttpException cEx = (CusHttpException) e;
	                    response.setInteralErrorNo(cEx.getExNo());
	                }
	            }

	        } catch (Throwable e) {
	            throw e;
	        } 
	
	        // Sent whether or not the request succeeded, so the version-check listener gets an
	        // answer in either case.
	        Message msg = new Message();
	        msg.what  = response.getMsgno();
	        msg.obj = response;
	        mamHandler.sendMessage(msg);
	    }
	}
	
	/**
	 * 判断是否安装了mobileark
	 * @param packagename
	 * @param context
	 * @return
	 */
	private boolean isHasMobileArk(String packagename, Context context){
		// Returns true if at least one '|'-separated package, or the default one when none is set,
		// is installed.
		boolean hasinstalled = false;
		String defaultname = "com.welmerex.mobileark";
		PackageInfo packageinfo = null;
		String[] ssppackages = TextUtils.isEmpty(packagename) ? null : packagename.split("\\|");

		if (ssppackages == null) {
				packageinfo = getPackageInfo(defaultname, context);
		       Log.i(TAG, "HasMobileArk "+defaultname);
		       if (packageinfo != null) {
				hasinstalled = true;
		    	   Log.i(TAG, "HasMobileArk "+packageinfo.packageName + "--" + packageinfo.versionName);
			}
		}else
		{
		       Log.d(TAG,"ssppackages.size()="+ ssppackages.length);
				for (String pag : ssppackages) {
			       if (!TextUtils.isEmpty(pag)) {
							packageinfo = getPackageInfo(pag, context);
					}
			       Log.i(TAG, "HasMobileArk "+pag);
					if (packageinfo != null) {
						hasinstalled = true;
						Log.i(TAG, "HasMobileArk "+packageinfo.packageName + "--" + packageinfo.versionName);
					}
				}
		}
		return hasinstalled;
	}
	
	/**
	 * Returns null when the package is not installed.
	 */
	private PackageInfo getPackageInfo(String packagename, Context context){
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
	 * 获得本应用版本
	 * @param context
	 * @return
	 */
	private String getSoftwareVersion(Context context) {
		try {
			PackageInfo pkinfo;
			pkinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return pkinfo.versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
