/*
 * Connects the host app to a companion app through broadcasts. startConnectSSO first checks that a
 * companion package is installed. It then uses a background thread to register a receiver for the
 * reply action, arm a 90-second timeout message and broadcast a connect request carrying the
 * host's Base64-encoded package name and version. The receiver decodes the reply, checks that the
 * returned app id is this app's package, and passes status, message and extra params to the
 * listener once. The singleton, the context, the receiver registration flag and the listener are
 * shared state, and onDestroy clears them so the next getInstance builds a fresh agent.
 */
package com.welmerex.mobileark.sso;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welmerex.mobileark.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MobileArkSSOAgent {

	/**
	 * May hold several package names separated by '|', which isHasMobileArk checks one by one; the
	 * value is also used as the package of the service ComponentName.
	 */
	private String   arkpackagename="com.welmerex.mobileark";
	private Context   mContext;
	/**
	 * True only between registerReceiver and unregisterReceiver; every unregister checks it, so
	 * the receiver is never unregistered twice.
	 */
	private boolean  isregisterReceiver;
	/**
	 * Set to null right after its callback, so a reply and a later timeout cannot both report to
	 * the same listener.
	 */
	private SSOConnectStatusListener  ssoconnetlistener;
	private static   MobileArkSSOAgent   maObject;
    public final  String  BROADCASE_SSOCONNECT  = "com.welmerex.mobileark.sso.connect";
    public final  String  BROADCASE_SSOCONNECT_RES  = "com.welmerex.mobark3.sdk.sso.connect";
    private final String  BROADCASE_RESULTCODE   = "resultcode";
    private final String  BROADCASE_RESULTMESSAGE   = "resultmessage";
    public  final String  APPID_PARAM = "appid";
    public  final String  APPVERSION_PARAM = "appversion";
    /**
     * Replaced on each connect by the worker thread; it is the queued timeout message with what=1.
     */
    Message msg = new Message();
    
    //  消息队列
    private Handler ssoconnethandler;
    /**
     * The no-argument Handler binds to the calling thread's Looper, so startConnectSSO must run on
     * a thread that has one. Every message tears the agent down, whether it is the 90 s timeout
     * (what=1) or the immediate what=0 sent when no companion is installed.
     */
    private void inithandler(){
    	ssoconnethandler=null;
    	ssoconnethandler = new Handler(){
    		public void handleMessage(Message msg) {
    			onDestroy();
    	    	// Reports failure with status "-1" only if the listener is still set and
    	    	// getStatus() is false; after a handled reply the listener is null, so only
    	    	// onDestroy runs.
    	    	if(ssoconnetlistener!=null&&!ssoconnetlistener.getStatus()){
    	    		ssoconnetlistener.setStatus("-1");
    	    		ssoconnetlistener.setMessage("无法启动，连接MobileArk失败！");
    	    		ssoconnetlistener.finishCallBack();	        	    	
    	    		ssoconnetlistener=null;
    	    	}
    	    };
    	};
    };

    
    
    
    private  BroadcastReceiver receiver = new  BroadcastReceiver(){
        public void onReceive(Context context , android.content.Intent intent) {
    		Log.i("MKSDK","receiver action="+intent.getAction());
        	// The result code arrives Base64-encoded; a missing or blank code ends the session
        	// without calling the listener.
        	String code= Utils.base64Decode(intent.getStringExtra(BROADCASE_RESULTCODE));
        	if((code==null||code.trim().length()==0)){
            	onDestroy();
        		return ;
        	}
        	if(BROADCASE_SSOCONNECT_RES.equals(intent.getAction())){
            	onDestroy();
        		String appid= intent.getStringExtra(APPID_PARAM);
        		Log.i("MKSDK","receiver appidbase64="+appid);		
        		appid=Utils.base64Decode(appid);
        		Log.i("MKSDK","receiver appid="+appid);		
        		
        		// The decoded app id must equal this app's package name, ignoring case; otherwise
        		// the reply is only logged and the listener is left for the timeout to report.
        		if(context.getApplicationInfo().packageName.equalsIgnoreCase(appid)){
        			String message= intent.getStringExtra(BROADCASE_RESULTMESSAGE);
        			// Decodes every extra except appid and resultmessage into params, so
        			// resultcode is kept too. For example, extras {appid, resultcode,
        			// resultmessage, token} give params {resultcode, token}.
        			Set<String> map = intent.getExtras().keySet();
        			Iterator key =map.iterator();
        			HashMap<String,String> params = new HashMap<String, String>();
        			while(key.hasNext()){
        				String paramkey=(String) key.next();
        				String param= intent.getStringExtra(paramkey);
        				Log.i("MKSDK","key="+paramkey+" = "+Utils.base64Decode(param));
        				if(!APPID_PARAM.equalsIgnoreCase(paramkey)&&!BROADCASE_RESULTMESSAGE.equalsIgnoreCase(paramkey)){
        					params.put(paramkey, Utils.base64Decode(param));
        				}
        			}
        			if(ssoconnetlistener!=null){
        				ssoconnetlistener.setStatus(code);
        				if(message!=null){
        					Log.e("MASDK ","SSOCONNECT code= "+code);
        					Log.e("MASDK ","SSOCONNECT message= "+Utils.base64Decode(message));
        					ssoconnetlistener.setMessage(Utils.base64Decode(message));
        				}
        				// The map is set on the listener only when at least one key remains.
        				if(params!=null&&params.size()>0){
        					ssoconnetlistener.setParams(params);
        				}
        				ssoconnetlistener.finishCallBack();
        				ssoconnetlistener=null;
        			}
        		}else{
        			Log.e("MASDK ","appid= "+appid);
        		}
        		
        	}
        }
        
    };
    
    
    private MobileArkSSOAgent(){
    }
    /**
     * Lazy singleton without synchronisation; because onDestroy clears maObject, getInstance after
     * a finished connect returns a new agent with no context.
     */
    public static   MobileArkSSOAgent   getInstance(){
    	if(maObject==null){
    		maObject =   new   MobileArkSSOAgent();
    	}
    	return  maObject;
    }
    /**
     * 设置MobileArk包名。
     * */
    public  void   setMobilearkPackagename(String   packagename){
      arkpackagename=packagename;
    };
    /**
     * 使用SSOAgent 连接 MobileArk 。
     * */
    public  void   startConnectSSO(Context   context,SSOConnectStatusListener  listener
    		                    ){
    	ssoconnetlistener=listener;
    	
    	if(mContext==null){
			// Keeps the application context rather than the caller's context; it stays set until
			// onDestroy clears it.
			mContext   =  context.getApplicationContext();
		}
    	Log.i("MKSDK","startConnectSSO");
    	// Removes a pending timeout from an earlier connect before the handler is replaced, so
    	// that timeout cannot fire for the new listener.
    	if(ssoconnethandler!=null){
    		ssoconnethandler.removeMessages(1);
    	}
    	inithandler();
		if(ssoconnethandler==null){
			inithandler();
		}
		Intent startark=new Intent();
    	// If none of the listed packages is installed, no broadcast is sent and the handler
    	// reports failure at once.
    	if(isHasMobileArk(arkpackagename,context)){
			Log.i("MKSDK","HasMobileArk");
    		ComponentName comp=new ComponentName(arkpackagename,"com.welmerex.mobileark.push.TCPPushService");
    		startark.setComponent(comp);
    		
    		new Thread()
    		{
    			public void run(){
    		    // If a receiver from an earlier connect is still registered, it is unregistered
    		    // and the thread waits 20 seconds before registering again.
    		    if(isregisterReceiver){
    		    	mContext.unregisterReceiver(receiver);
    		    	isregisterReceiver=false;
    				try {
    					this.sleep(20*1000);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    		    }
    		    // onDestroy clears mContext: a connect ended meanwhile goes no further
    		    Context appContext=mContext;
    		    if(appContext==null){
    		    	return;
    		    }
    			Log.i("MKSDK","startConnectSSO  registerReceiver");
    		    IntentFilter filter=new IntentFilter();
    		    filter.addAction(BROADCASE_SSOCONNECT_RES);
    		    Log.i("MKSDK","action="+BROADCASE_SSOCONNECT_RES);
    		    appContext.registerReceiver(receiver, filter);
    		    isregisterReceiver=true;
				// Every request extra is Base64-encoded: the host package name, the host
				// versionName (empty if the lookup fails) and refresh "0".
				Intent mapIntent=new Intent(BROADCASE_SSOCONNECT);
				String packgename= appContext.getApplicationInfo().packageName;
		    	packgename= Utils.base64Encode(packgename);
		    	mapIntent.putExtra(APPID_PARAM,packgename);
		    	mapIntent.putExtra(APPVERSION_PARAM,Utils.base64Encode(getSoftwareVersion(appContext)));
		    	mapIntent.putExtra("refresh",Utils.base64Encode("0"));
		    	// Above API 12, implicit broadcasts skip stopped packages by default; this flag
		    	// lets the request reach a companion app that has not been started.
		    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1 ){
		    		mapIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		    	}
		    	// a new Message each time: the last one may still be queued or back in the pool
		    	msg=new Message() ;
		    	msg.what=1;
		    	Log.i("MKSDK","startConnectSSO");
		    	// 90*1000 ms = 90 seconds; a reply does not remove this message, so it still
		    	// reaches the handler unless a later connect removes it first.
		    	ssoconnethandler.sendMessageDelayed(msg, 90*1000);
		    	appContext.sendBroadcast(mapIntent);
    			}   
    		}.start();
    	}else{
    		ssoconnethandler.sendEmptyMessage(0);
    	}
    }
    
    
    
    /**
     * Returns the host's versionName, or "" when the lookup throws.
     */
    private String getSoftwareVersion(Context context) {
        PackageInfo pkinfo;
        try {
            pkinfo = context.getPackageManager().getPackageInfo(
            		context.getPackageName(), 0);
            return pkinfo.versionName;
        } catch (Exception e) {
        }
        return "";
    }
    

    /**
         *  检查 MobileArk 是否已经安装
         */
    private  boolean   isHasMobileArk(String   packagename,Context context){
    	boolean   hasinstalled = false;
    	String defaultname="com.welmerex.mobileark";
	    	PackageInfo   packageinfo = null;
	    	 // An empty name falls back to the default package; otherwise each '|'-separated entry
	    	 // is checked and empty entries are skipped. For example, "a||b" checks a and b and
	    	 // returns true if either is installed.
	    	 String[] ssppackages= TextUtils.isEmpty(packagename)?null:packagename.split("\\|");
	    	 if(ssppackages==null){
	    		 packageinfo=getPackageInfo(defaultname,context);
	    		 Log.i("MKSDK","HasMobileArk "+defaultname);
	    		 if(packageinfo!=null){
		    		 hasinstalled=true;
		    		 Log.i("MKSDK","HasMobileArk "+packageinfo.packageName+"--"+packageinfo.versionName);
	    		 }
	    	 }else{
		    	 Log.d("MKSDK","ssppackages.size()="+ssppackages.length);
		    	 for(String pag:ssppackages){
		    		if(!TextUtils.isEmpty(pag)){
		    		  packageinfo=getPackageInfo(pag,context);
		    		}
		    		 Log.i("MKSDK","HasMobileArk "+pag);
		    		 if(packageinfo!=null){
		    			 hasinstalled=true;
		        		 Log.i("MKSDK","HasMobileArk "+packageinfo.packageName+"--"+packageinfo.versionName);
		    		 }
		    	 }
	    	 }
	    return   hasinstalled;  
    }
    
    /**
     * Returns null instead of throwing when the package is not installed.
     */
    private PackageInfo getPackageInfo( String packagename,Context context){
    	 PackageInfo   packageinfo = null;
         try {
                packageinfo = context.getPackageManager().getPackageInfo(packagename, 0);
            } catch (PackageManager.NameNotFoundException e) {
            	packageinfo =null;
                e.printStackTrace();
            }
         return packageinfo;
    }
    
  
    /**
     * Called on every reply, timeout and blank result code, so each agent instance serves a single
     * connect; the listener is not cleared here.
     */
    public void   onDestroy(){
    	if(isregisterReceiver){
    		mContext.unregisterReceiver(receiver);
    		isregisterReceiver=false;
    	}
    	mContext=null;
    	maObject  =  null;
    }

}
