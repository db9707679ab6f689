/*
 * Obtains key material from a companion app by broadcast and then unlocks a local register file
 * with it. initInterface checks that a configured companion package is installed, broadcasts a
 * get-key-and-path request and arms a 90-second timeout on aaHandler. HEX, PWD and both paths are
 * public and never assigned in this class. setCryptoKey reads the register file through
 * CryptoFileUtil; the READFILE message then drives decryption, XML parsing and handing the
 * cryptokey text to CryptoSDKManager. A missing file triggers a save-file broadcast instead, and
 * outcomes reach callers through finishCallBack, routed by request type.
 */
package com.welmerex.mobileark.crpto.api;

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

import com.welmerex.mobiark.mam.util.DomElement;
import com.welmerex.mobiark.mam.util.DomParser;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.crpto.util.CryptoFileUtil;

public class AAuthenticationImplV2 implements AuthenticationInterfaceV2 {
    
    private static final String TAG = "AAuthenticationImplV2";
    
    /**
     * Default package list checked by isHasMobileArk; setMobilearkPackagename replaces it with a
     * bar-separated list.
     */
    private String arkPackageName = "com.welmerex.mobileark";
    
    /**
     * Action of the request broadcast sent by initInterface and callArkSaveFile; the extras
     * declared below are its keys.
     */
    public static final String BROADCASE_SSOCONNECT = "com.welmerex.mobileark.sso_v2.connect";

    public static final String BROADCASE_SSOCONNECT_RSP = "com.welmerex.mobileark.sso_v2.connect.rsp";

    /** 广播传递结果码 */
    public static final String BROADCASE_RESULTCODE = "resultcode";
    /** 广播传递应用id */
    public static final String BROADCASE_APPID = "appid";
    /** 广播传递应用版本号 */
    public static final String BROADCASE_APPVERSION = "appversion";
    /** 广播传递结果信息 */
    public static final String BROADCASE_RESULTMESSAGE = "resultmessage";
    /** 广播传递秘钥HEX */
    public static final String BROADCASE_HEX = "HEX";
    /** 广播传递秘钥PWD */
    public static final String BROADCASE_PWD = "PWD";
    /** 广播传递注册文件位置 */
    public static final String BROADCASE_REGISTERPATH = "registerpath";
    /** 广播传递应用程序配置文件位置 */
    public static final String BROADCASE_SETTINGPATH = "settingpath";

    /** 广播传递操作类型
     * 获取注册文件位置，配置文件位置，秘钥HEX、PWD
     * 保存属于本应用程序的数据文件到主程序的目录
     *  */
    public static final String BROADCASE_ACTION = "action";
    /**
     * 获取注册文件位置，配置文件位置，秘钥HEX、PWD
     */
    public static final String BROADCASE_GETKEYANDPATH = "getkeyandpath";
    /**
     * 保存属于本应用程序的数据文件到主程序的目录
     */
    public static final String BROADCASE_SAVEFILE = "savefile";
    
    /**
     * 当前对象实例
     */
    private static AAuthenticationImplV2 mInstance;
    
    /**
     * 上下文对象
     */
    private Context mContext;
    
    /**
     * Message code for a timeout or a missing companion app. The handler acts on it only while
     * waiting is true, so one that fires after waiting was cleared is dropped.
     */
    private final int ARKCONNECTFAILED = 0;

    /**
     * 连接超时及读取注册文件结果处理
     */
    private Handler aaHandler;
    
    /**
     * 是否正在等待MobileArk完成
     */
    public boolean waiting;
    
    /**
     * 秘钥HEX
     */
    public String HEX;
    /**
     * 秘钥PWD
     */
    public String PWD;
    /**
     * 注册文件位置
     */
    public String registerPath;
    /**
     * 应用程序配置文件位置
     */
    public String settingPath;


    /**
     * Message code the handler treats as the outcome of the register file read started in
     * setCryptoKey, with arg1 as status and obj as the encrypted contents.
     */
    public static final int READFILE = 1001;
    /**
     * 获取注册文件位置，配置文件位置，秘钥HEX、PWD
     */
    public static final int GETKEYANDPATH = 0;
    /**
     * 保存属于本应用程序的数据文件到主程序的目录
     */
    public static final int SAVEFILE = 1;
    
    /**
     * 初始化回调函数
     */
    private InitAuthenticationListener initListener;
    
    /**
     * 秘钥初始化回调函数
     */
    private SetCryptoKeyListener setKeyListener;
    
    /**
     * Private, so instances come only from getInstance.
     */
    private AAuthenticationImplV2(Context context){
           mContext = context;
    }
    
    /**
     * Lazily creates one shared instance. The Context of the first call is kept for its lifetime,
     * and later arguments are ignored.
     */
    public static AAuthenticationImplV2 getInstance(Context context){
        if(mInstance == null){
            mInstance = new AAuthenticationImplV2(context);
        }
        return mInstance;
    }

    /**
     * 设置mobilearkpackagename列表
     * @param packagenames mobilearkpackagename,以|分隔
     */
    public void setMobilearkPackagename(String packagenames) {
        // Stored as given; isHasMobileArk splits it when initInterface next runs, and null or
        // empty falls back to the default package name.
        arkPackageName = packagenames;
    }

    /**
     * Must be called on a thread with a Looper, because initHandler uses the no-argument Handler
     * constructor. All handler work and listener callbacks then run on that thread.
     */
    public void initInterface(InitAuthenticationListener listener) {

        initListener = listener;
        Log.i(TAG,"startConnect");
        /**
         * 初始化handler
         */
        initHandler();
        //检测是否安装了ark
        if (!isHasMobileArk(arkPackageName, mContext)) {
            // waiting is set first because the handler ignores ARKCONNECTFAILED while it is false;
            // the failure is then reported at once instead of after the timeout.
            waiting = true;
            aaHandler.sendEmptyMessage(ARKCONNECTFAILED);
            return;
        }
        
        // The broadcast is built and sent on a worker thread. Posting to aaHandler from there is
        // allowed because messages are delivered on the handler's own Looper.
        new Thread() {
            @Override
            public void run() {
                //广播请求ark返回密钥及注册文件、应用程序配置文件位置
                Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
                String packgename = mContext.getApplicationInfo().packageName;
                packgename = Utils.base64Encode(packgename);
                mapIntent.putExtra(BROADCASE_APPID, packgename);
                mapIntent.putExtra(BROADCASE_APPVERSION, Utils.base64Encode(getSoftwareVersion(mContext)));
                mapIntent.putExtra("refresh", Utils.base64Encode("0"));
                mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_GETKEYANDPATH));
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the request reach a companion app in the
                // stopped state, which broadcasts skip by default from API 12 on.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
                    mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                Log.i(TAG,"startConnectSSO");
                waiting = true;
                // The 90000 ms timeout is armed before sending so a reply cannot arrive before it
                // exists. For the timeout to be ignored, waiting must be false when it fires.
                aaHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED, 90000);
                mContext.sendBroadcast(mapIntent);
            }
        }.start();
        
        
    }

    public void setCryptoKey(SetCryptoKeyListener listener) {
        // All four public fields must already be filled; otherwise the listener gets -1 with the
        // uninitialised message, and setKeyListener keeps its previous value.
        if(HEX == null || PWD == null || registerPath == null || settingPath == null){
            listener.finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_uninit")));
            return;
        }
        setKeyListener = listener;
        // The result comes back as a READFILE message on aaHandler, so initInterface must have
        // created the handler first.
        CryptoFileUtil.read(registerPath, aaHandler);
    }

    @SuppressLint("HandlerLeak")
	private void initHandler() {
        aaHandler = null;
        aaHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case ARKCONNECTFAILED:
                        // The failure goes to the init listener while
                        // AuthenticationArkConnectReceiver.hasRegister is true, and to the key
                        // listener otherwise. The READFILE branch clears hasRegister before a
                        // save-file request, so a timeout there reaches setCryptoKey's caller.
                        // Resetting hasRegister and waiting afterwards makes any later pending
                        // timeout a no-op.
                        if (waiting) {
                            //等待保存文件时超时，通知setCryptoKey的回调
                            finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_connect_ark_failed")),
                                    AuthenticationArkConnectReceiver.hasRegister ? GETKEYANDPATH : SAVEFILE);
                            AuthenticationArkConnectReceiver.hasRegister = true;
                            waiting = false;
                        }
                        break;
                        
                    case READFILE:
                        //arg1==-1 ,文件不存在
                        //arg1==-2 ,超时
                        if(msg.arg1 == -1){
                            //请求ark保存文件
                            AuthenticationArkConnectReceiver.hasRegister = false;
                            // Returning skips decryption; the outcome now arrives later, through
                            // the save-file exchange or its timeout.
                            callArkSaveFile();
                            return;
                        }
                        if(msg.arg1 == -2){
                            //超时
                            setKeyListener.finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_readfile_timeout")));
                            return;
                        }
                        String registerXml = (String)msg.obj;
                        try {
                            // HEX and PWD must match the key the file was written with; any
                            // exception from KAesUtil is reported to the key listener as a
                            // decryption failure.
                            registerXml = KAesUtil.getInstance(HEX,PWD).decrypt(registerXml);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setKeyListener.finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_decrypt_register_failed")));
                            return;
                        }
                        // A null result from DomParser is handled by setCryptoKey(DomElement) as a
                        // parse failure.
                        DomElement dom = DomParser.parseXmlText(registerXml);
                        setCryptoKey(dom);
                        break;
                        
                    default:
                        break;
                }

            }
        };
    }

    /**
     * Uses the text of the cryptokey child as the password for CryptoSDKManager's crypto interface
     * and reports 0 with no message. A null document or a missing child yields -1 with a localised
     * message.
     */
    private void setCryptoKey(DomElement dom){
        if(dom == null){
            Log.e(TAG, "register is null");
            setKeyListener.finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_register_failed")));
            return;
        }
        DomElement cryptoKey = dom.selectChildNode("cryptokey");
        if(null != cryptoKey){
            CryptoSDKManager.getInstance().getCryptoInterface().setPws(cryptoKey.getText());
            setKeyListener.finishCallBack(0, null);
        }else{
            Log.e(TAG, "key is null");
            setKeyListener.finishCallBack(-1, mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_decrypt_key_null")));
        }
    }
    

    /**
     * 检测是否安装了ark
     */
    private boolean isHasMobileArk(String packagename, Context context) {
        boolean hasinstalled = false;
        String defaultname = "com.welmerex.mobileark";
        PackageInfo packageinfo = null;

        // split takes a regex, so the bar is escaped; for example "a|b" becomes two names, and the
        // result is true if either is installed.
        String[] ssppackages = TextUtils.isEmpty(packagename) ? null
                : packagename.split("\\|");

        if (ssppackages == null) {
            packageinfo = getPackageInfo(defaultname, context);
            Log.i(TAG, "HasMobileArk " + defaultname);

            if (packageinfo != null) {
                hasinstalled = true;
                Log.i(TAG, "HasMobileArk " + packageinfo.packageName + "--"
                        + packageinfo.versionName);
            }
        } else {
            Log.d(TAG, "ssppackages.size()=" + ssppackages.length);
            // There is no early exit: every name is checked and logged even after a match.
            for (String pag : ssppackages) {
                if (!TextUtils.isEmpty(pag)) {
                    packageinfo = getPackageInfo(pag, context);
                }
                Log.i(TAG, "HasMobileArk " + pag);

                if (packageinfo != null) {
                    hasinstalled = true;
                    Log.i(TAG, "HasMobileArk " + packageinfo.packageName
                            + "--" + packageinfo.versionName);
                }
            }
        }
        return hasinstalled;
    }

    /**
     * 获取指定包名的已安装应用信息，未安装返回null
     */
    private PackageInfo getPackageInfo(String packagename, Context context) {
        PackageInfo packageinfo = null;
        try {
            // Flags 0 asks only for basic package data; NameNotFoundException is the not-installed
            // case and becomes null.
            packageinfo = context.getPackageManager().getPackageInfo(
                    packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageinfo = null;

        }
        return packageinfo;
    }
    
    /**
     * 获取当前程序版本名称
     */
    private String getSoftwareVersion(Context context) {
        try {
            PackageInfo pkinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pkinfo.versionName;
        } catch (Exception e) {
            // Any failure yields an empty version, so the broadcast extra can still be built.
            return "";
        }
    }
    
    /**
     * Same request as in initInterface but with the save-file action; it runs when the register
     * file read reports a missing file.
     */
    private void callArkSaveFile(){
        new Thread() {
            @Override
            public void run() {
                //广播请求ark保存应用程序的文件
                Intent mapIntent = new Intent(BROADCASE_SSOCONNECT);
                String packgename = mContext.getApplicationInfo().packageName;
                packgename = Utils.base64Encode(packgename);
                mapIntent.putExtra(BROADCASE_APPID, packgename);
                mapIntent.putExtra(BROADCASE_APPVERSION, Utils.base64Encode(getSoftwareVersion(mContext)));
                mapIntent.putExtra("refresh", Utils.base64Encode("0"));
                mapIntent.putExtra(BROADCASE_ACTION, Utils.base64Encode(BROADCASE_SAVEFILE));
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1){
                    mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                Log.i(TAG,"startConnectArkSaveFile");
                waiting = true;
                // Removing any pending timeout before arming a new 90000 ms one leaves a single
                // ARKCONNECTFAILED queued, so an earlier timer cannot cut the save-file wait
                // short.
                aaHandler.removeMessages(ARKCONNECTFAILED);
                aaHandler.sendEmptyMessageDelayed(ARKCONNECTFAILED, 90000);
                mContext.sendBroadcast(mapIntent);
            }
        }.start();
        
    }

    /**
     * Routes a result by request type: GETKEYANDPATH goes to the init listener and SAVEFILE to the
     * key listener. Any other type, or a null listener, is silently dropped.
     */
    public void finishCallBack(int resultCode, String resultMessage, int type) {

        if(type == GETKEYANDPATH && initListener != null){
            initListener.finishCallBack(resultCode, resultMessage);
        }
        if(type == SAVEFILE && setKeyListener != null){
            setKeyListener.finishCallBack(resultCode, resultMessage);
        }
        
    }

    /**
     * 继续重新完成setCryptoKey
     */
    public void continueRe() {
        // Repeats the register file read with the listener from the previous setCryptoKey call, so
        // HEX, PWD and both paths must be set by then.
        setCryptoKey(setKeyListener);
    }
}
