/*
 * Parses a successful HTTP response body as a UTF-8 JSON object and pulls out its resultcode and
 * resultmessage strings, which isOK then checks. Subclasses read further fields from the stored
 * jso.
 */
package com.welmerex.mobileark.crpto.http.message;

import android.util.Log;

import com.welmerex.mobileark.crpto.http.ResponseMsg;
import com.welmerex.mobileark.crpto.util.CryptoUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BaseJsonResponseMsg extends ResponseMsg{

	private HttpResponse httpresponse;
	protected String strResult;
	protected JSONObject jso;

	@Override
	public void init(HttpResponse httpresponse){
        this.httpresponse = httpresponse;
		try {

            strResult = EntityUtils.toString(httpresponse.getEntity(),"utf-8");
            if( null != strResult ){
				jso = new JSONObject(strResult);	
                resultcode = (String)jso.get("resultcode");
                resultmessage = (String)jso.get("resultmessage");        			
			}
        } catch ( Exception e ) {
            Log.e(getClass().getName(),"presponse ( Error ):  " + httpresponse.getStatusLine().toString(), e);
        }
	}
    
    
	public HttpResponse getHttpresponse() {
		return httpresponse;
	}

		
	@Override
    public boolean isOK(){
		// Success means resultcode is exactly "0"; a null, blank or other code, including after a
		// failed parse, gives false.
		if( CryptoUtil.isNotEmpty( resultcode ) && "0".equals(resultcode))
		    return true;
        return false;
    }
}
