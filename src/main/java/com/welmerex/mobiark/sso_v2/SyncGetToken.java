/*
 * Returns a JSON string holding a result code, a message and, on success, a secret token. The
 * token is either read from an encrypted register file or fetched again over HTTP. The public
 * getToken reads and decrypts the register file, and the private getToken checks the stored
 * expiry. If a refresh is needed, getTokenNet reads the setting file, runs the request on
 * HttpMsgThread and blocks until that thread clears netLock. A successful reply is patched into
 * the same register DOM, encrypted again with the same HEX and PWD, and written back over the
 * register file. All working state lives in static fields that each public call resets.
 */
package com.welmerex.mobiark.sso_v2;

import android.content.Context;
import android.util.Log;

import com.welmerex.mobiark.sso_v2.http.SSOHttpHandler;
import com.welmerex.mobiark.sso_v2.http.event.BaseRequest;
import com.welmerex.mobiark.sso_v2.http.event.GetTokenReq;
import com.welmerex.mobiark.sso_v2.http.event.GetTokenRsp;
import com.welmerex.mobiark.sso_v2.util.DomElement;
import com.welmerex.mobiark.sso_v2.util.DomParser;
import com.welmerex.mobiark.sso_v2.util.KAesUtil;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.sdk.utils.ErrorCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncGetToken {
    
    /**
     * Cleared only by HttpMsgThread after it stores netRsp; because it is volatile, the waiting
     * caller sees that write, and therefore also the netRsp value stored before it.
     */
    private static volatile boolean netLock = true;
    /**
     * Static state filled by the public getToken for the helpers below; each call overwrites it,
     * so the helpers depend on that method having run first.
     */
    private static Context          mContext;
    private static String           mHEX;
    private static String           mPWD;
    private static _ArkSSOAgent   mAgent;
    private static RegisterInfo     registerInfo;
    private static GetTokenRsp      netRsp;
    
    /**
     * Fields are reset first, then the register file is read and decrypted with HEX and PWD. A
     * missing, locked or unreadable file, or a failed decrypt, returns ERROR_SYSTEM_FAILED with a
     * localized message instead of throwing.
     */
    public static String getToken(Context context, _ArkSSOAgent agent, String rPath, String sPath, String HEX, String PWD){
        JSONObject result = new JSONObject();
        
        mContext = context;
        netLock = true;
        netRsp = null;
        registerInfo = null;
        mAgent = agent;
        mHEX = HEX;
        mPWD = PWD;
        
        String registerXml = readFile(rPath);
        if (registerXml == null) {
            try {
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_file_io_error")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }
        
        try {
            registerXml = KAesUtil.getInstance(HEX, PWD).decrypt(registerXml);
        } catch (Exception e) {
            try {
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_decrypt_register_failed")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result.toString();
        }
        
        // A null DOM from parsing is passed on, and the private getToken reports it as a parse
        // failure.
        DomElement dom = DomParser.parseXmlText(registerXml);
        
        return getToken(dom, sPath, rPath);
    
    }
    
    /**
     * Returns the whole file as one string with the line breaks dropped, or null when the file is
     * missing, stays locked or reading throws; callers treat null as an I/O error.
     */
    private static String readFile(String path) {
        File f = new File(path);
        BufferedReader reader  = null;
        String result = "";
        try {
            if (f.exists()){
                
                // wait until the file is no longer locked, up to 15 seconds
                int timeWaited = 0;
                while (true) {
                    // A successful rename of the file onto itself is taken to mean the file is
                    // free. Each failed attempt sleeps 1 s, so after 15 waits (timeWaited reaches
                    // 15000) the method gives up and returns null.
                    if (f.renameTo(f)) {
                        break;
                    } else {
                        if (timeWaited < 15000) {
                            timeWaited += 1000;
                            Thread.sleep(1000);
                        } else {
                            return null;
                        }
                    }
                }
                
                reader = new BufferedReader(new FileReader(f));
                String tempString = null;
        
                while ((tempString = reader.readLine()) != null) {
                    result = result + tempString;
                }
                reader.close();
                return result;
            } else {
                return null; //File is not exist
            }
        } catch (Exception e) {
            Log.e("SSOFileUtil", "READ: failed", e); //null means failed
            return null;
        } finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
    }
    
    /**
     * Chooses between the stored token and a network refresh. The cached branch reports success
     * even when the token node is absent, and then secrettoken is an empty string.
     */
    private static String getToken(DomElement dom,String sPath,String rPath) {
        JSONObject result = new JSONObject();
        
        String tokentimeout = "";
        String token = "";
        
        if (dom == null) {
            try {
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_register_failed")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result.toString();
        }
        
        DomElement tokentimeoutElement = dom.selectChildNode("tokentimeout");
            
        if (null != tokentimeoutElement) {
            tokentimeout = tokentimeoutElement.getText();
        }
        
        // tokentimeout is absolute epoch milliseconds. With a stored value of now + 30000, the
        // difference of 30000 is below 60000, so the token is refreshed; with now + 120000, the
        // stored token is returned.
        if (tokentimeout.length() < 1 || Long.valueOf(tokentimeout) - (new Date()).getTime() < 60*1000) { //if the tokens timeout value is missing or less than 1 minute, requesting update the tokens   
            // registerInfo keeps the parsed DOM itself, so writeFile can patch its token nodes and
            // save the same tree back.
            registerInfo = new RegisterInfo();
            registerInfo.register = dom;
            
            DomElement accountElement = dom.selectChildNode("account");        
            if (null != accountElement) {
                registerInfo.account = accountElement.getText();
            }
            
            DomElement passwordElement = dom.selectChildNode("password");
            if (null != passwordElement) {
                registerInfo.password = passwordElement.getText();
            }
            
            DomElement esnElement = dom.selectChildNode("esn");
            if (null != esnElement) {
                registerInfo.esn = esnElement.getText();
            }
            
            return getTokenNet(sPath,rPath);
        } else {
            
            DomElement tokenElement = dom.selectChildNode("token");
            if (null != tokenElement) {
                token = tokenElement.getText();
            }
            
            try {
                result.put("resultcode", ErrorCode.SUCCESS);
                result.put("resultmessage", "success");
                result.put("secrettoken", token);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            
            return result.toString();
        }
    }
    
    /**
     * Reads the setting file without decrypting it and builds a SettingInfo from its ip, port and
     * ec nodes, where an absent node leaves that setting unset. It then sends GetTokenReq on a
     * separate thread and maps the reply to the JSON result.
     */
    private static String getTokenNet(String sPath,String rPath) {
        JSONObject result = new JSONObject();
        
        String settingXml = readFile(sPath);
        
        if (settingXml == null) {
            try {
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_file_io_error")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }
        
        SettingInfo settingInfo = new SettingInfo();
        DomElement settingDom = DomParser.parseXmlText(settingXml);
        
        if(settingDom == null){
            try {
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_agent_parse_setting_failed")));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return result.toString();
        }
        
        DomElement ipElement = settingDom.selectChildNode("ip");
        if (null != ipElement) {
            settingInfo.setIp(ipElement.getText());
        }
        
        DomElement portElement = settingDom.selectChildNode("port");
        if (null != portElement) {
            settingInfo.setPort(portElement.getText());
        }
        
        DomElement ecElement = settingDom.selectChildNode("ec");
        if (null != ecElement) {
            settingInfo.setEcid(ecElement.getText());
        }
        
        // The credentials come from the register DOM parsed in getToken; an absent node leaves
        // that field null.
        GetTokenReq req = new GetTokenReq(settingInfo, registerInfo.account, registerInfo.password, registerInfo.esn);
        GetTokenRsp rsp = new GetTokenRsp();
        HttpMsgThread msgThread = new HttpMsgThread(mContext, req, rsp);
        msgThread.start();
        Long timeStart = (new Date()).getTime();
        // Waits in 100 ms joins until HttpMsgThread clears netLock; run clears it even after an
        // exception.
        while(netLock){
            Long timeEnd = (new Date()).getTime();
            if (timeEnd - timeStart > 280*1000) { //give up waiting for the response after the timeout
                netLock = true;
                // On timeout this returns null rather than a JSON string, so callers must handle a
                // null result.
                return null;
            }
            try {
                msgThread.join(100); //wait for the network thread instead of spinning
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        // netRsp is the response object given to the thread, published before netLock was cleared.
        if(netRsp.isOK()){
            try {
                result.put("resultcode", ErrorCode.SUCCESS);
                result.put("resultmessage", "success");
                result.put("secrettoken", netRsp.getSecretToken());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            registerInfo.token = netRsp.getSecretToken();
            // getTokenTimeout is treated as seconds and stored as an absolute time: a reply of
            // "3600" stores now + 3600000 ms, which the next call compares in getToken.
            registerInfo.tokentimeout = String.valueOf((new Date().getTime()) + Long.valueOf(netRsp.getTokenTimeout())*1000);
            // The register file is rewritten only on success, and write failures are only logged,
            // so the result still reports success.
            writeFile(rPath);
            
            return result.toString();
        } else if ("1".equals(netRsp.getResultcode())){
             /*登录时密码错误*/
            try {
                // Result code "1" maps to ERROR_GETTOKEN_WRONG_PASSWORD; the agent's login info is
                // cleared, then the thread pauses 300 ms before returning.
                result.put("resultcode", ErrorCode.ERROR_GETTOKEN_WRONG_PASSWORD);
                result.put("resultmessage", mContext.getResources().getString(Utils.getResourcesIdentifier(mContext, "R.string.sso_wrong_password")));
                mAgent.cleanArkLoginInfo();
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            return result.toString();
        }else{
            try {
                // Any other result code passes the server's message through unchanged under
                // ERROR_SYSTEM_FAILED.
                result.put("resultcode", ErrorCode.ERROR_SYSTEM_FAILED);
                result.put("resultmessage", netRsp.getResultmessage());
            } catch (Exception e) {
                e.printStackTrace();
            } 
            return result.toString();
        }
        
    }
    
    /**
     * Saves the refreshed token into the register file. It requires an existing file, waits up to
     * 30 s for the file to be free, patches the token and tokentimeout nodes of
     * registerInfo.register, encrypts the XML with the same HEX and PWD used to read it, and
     * overwrites the file. A failure before the output stream opens leaves the file unchanged.
     */
    private static void writeFile(String path) {
        
        File f = new File(path);
        
        FileOutputStream stream = null;
        
        try {
        
            if (!f.exists()) {
                Log.e("SSOFileUtil", "WRITE: file not exist");
                return;
            }
            
            // wait until the file is no longer locked, up to 30 seconds
            int timeWaited = 0;
            while (true) {
                if (f.renameTo(f)) {
                    break;
                } else {
                    // Same self-rename check as in readFile, allowing 30 waits of 1 s each.
                    if (timeWaited < 30*1000) {
                        timeWaited += 1000;
                        Thread.sleep(1000);
                    }else{
                        Log.e("SSOFileUtil", "WRITE: time out");
                        return; 
                    }
                }
            }
            
            DomElement dom = registerInfo.register;
            
            DomElement tokenElement = dom.selectChildNode("token");
            // This assumes both nodes exist in the register DOM; if selectChildNode yields null
            // here, the exception is caught by the outer catch and nothing is written.
            tokenElement.setText(registerInfo.token);
            
            DomElement tokentimeoutElement = dom.selectChildNode("tokentimeout");
            tokentimeoutElement.setText(registerInfo.tokentimeout);
            
            String xml = "";
            
            try {
                xml = KAesUtil.getInstance(mHEX, mPWD).encrypt(dom.toXml());
            } catch (Exception e) {
                e.printStackTrace();
                return; //keep the register file as it is
            }
            
            // Opening the stream truncates the file, which is why this happens only after
            // encryption has succeeded.
            stream = new FileOutputStream(f);
            byte[] fileByte = xml.getBytes();
            stream.write(fileByte);
            stream.flush();
            stream.close();
            
        } catch (Exception e) {
            Log.e("SSOFileUtil", "WRITE: failed", e);
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Runs the blocking HTTP exchange off the caller's thread; it fills the given response and
     * hands it back through the static netRsp and netLock.
     */
    private static class HttpMsgThread extends Thread {
        
        private Context context;
        
        private BaseRequest  request = null;
        private BaseResponse response = null;
        
        public HttpMsgThread(Context context, BaseRequest request, BaseResponse response) {
            this.request   = request;
            this.response = response;
            this.context = context;
        }
        
        public void run() {
            try {
                
                SSOHttpHandler handler = new SSOHttpHandler(context);
                handler.sendMessage(request, response);
                
                Log.d(this.getClass().getSimpleName(), "sendhttp over...");
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof CusHttpException) {
                    CusHttpException cEx = (CusHttpException) e;
                    // Only a CusHttpException records an error number on the response; other
                    // exceptions leave the response as sendMessage left it.
                    response.setInteralErrorNo(cEx.getExNo());
                }
                
            }
            // Runs after both success and failure, so the caller's wait loop always ends; netRsp
            // is set before the volatile netLock write.
            netRsp = (GetTokenRsp) response;
            netLock = false;
        }
    }
}
