/*
 * Password login against a server through HttpManager, keeping an in-memory success flag and a
 * locally derived key in preferences. login sends a LoginReq, aimed at the URL from setServerURL
 * when one was set. On a successful LoginRes it derives the local key from the package and user
 * names. logout clears that key and the flag. getAuthStatus reads only the flag, so a new instance
 * always starts at 0.
 */
package com.welmerex.mobileark.crpto.api;

import android.content.Context;

import com.welmerex.mobileark.crpto.http.HttpManager;
import com.welmerex.mobileark.crpto.http.message.LoginReq;
import com.welmerex.mobileark.crpto.http.message.LoginRes;
import com.welmerex.mobileark.crpto.util.CryptoUtil;
import com.welmerex.mobileark.crpto.util.MD5Util;
import com.welmerex.mobileark.crpto.util.Utils;

public class AAuthenticationImpl implements AuthenticationInterface {
   static final String TAG = "AAuthenticationImpl";
   HttpManager httpM;
   private Context context;
   private static String LOCAL_ENCRYKEY_NAME = "local_encrykey";
   private static String SERVER_ENCRYKEY_NAME = "server_encrykey";
   private boolean isSuccess = false;
   private String url;
   
   public AAuthenticationImpl(Context context) {
       this.context = context;
       httpM = new HttpManager(context);
   }

   public boolean login(String userName, String password, String ecid, String token, String packageName) { 
       LoginReq req = new LoginReq(userName, password, ecid, token, packageName);
       // setServerURL must run before login for the override to apply; otherwise the request goes
       // out as LoginReq built it.
       if (CryptoUtil.isNotEmpty(url)) {
           req.setUrl(url);
       }

       LoginRes res = new LoginRes();
       try {
           httpM.sendMessage(req, res);
          
           // res is only inspected after sendMessage returns, so the call is synchronous from this
           // method's point of view.
           if (!res.isOK()) {
               return false;
           }
           
           initLocalEncryKey(context, userName, null);
           isSuccess = true;
           return true;
       } catch (Exception e) {
           e.printStackTrace();
           return false;
       }
   }
 
   private void initLocalEncryKey(Context context, String userName,String serverEncryKey)
   {
       // 生成本地加密密钥
       String packageName = context.getPackageName();
       // The key is MD5Util's digest of the package name followed by the user name, encoded with
       // the platform default charset by getBytes.
       String createDigestStr = MD5Util.createDigestStr((packageName + userName).getBytes());
       // 存储在配置文件
       Utils.savePreference(context, LOCAL_ENCRYKEY_NAME, createDigestStr);
   }

   public boolean logout(String userName, String password) {
       // Passes null as the stored local key and clears the flag, so getAuthStatus returns 0
       // afterwards.
       Utils.savePreference(context, LOCAL_ENCRYKEY_NAME, null);
       isSuccess = false;
       return true;
   }

   public int getAuthStatus() {
       if (isSuccess) {
           return 1;
       }
       else {
           return 0;
       }
   }

   public void setServerURL(String url) {
       this.url = url;
   }
}
