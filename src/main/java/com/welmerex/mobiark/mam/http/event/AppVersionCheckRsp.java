/*
 * Parses the server's reply to an app version check, message number 1061. The base class reads the
 * HTTP response into its JSON object first, then the four update fields are copied out only when
 * isOK() holds, and the getters expose them.
 */
package com.welmerex.mobiark.mam.http.event;

import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

import org.apache.http.HttpResponse;

public class AppVersionCheckRsp extends BaseJsonResponseMsg{
    
    private String downloadUrl;
    private String fileSize;
    private String updateScription;
    private String updateFlag;

    public AppVersionCheckRsp(){
        setMsgno(1061);
    }

    public void init(HttpResponse httpResponse) {
        super.init(httpResponse);
        // On a failed reply every field stays null, while a successful reply missing a key yields
        // an empty string through optString.
        if(!isOK())
            return;       
        downloadUrl = jso.optString("downloadurl");
        fileSize = jso.optString("filesize");
        updateScription = jso.optString("updatescription");
        updateFlag = jso.optString("updateflag");
        
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getUpdateScription() {
        return updateScription;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }
    
    


}
