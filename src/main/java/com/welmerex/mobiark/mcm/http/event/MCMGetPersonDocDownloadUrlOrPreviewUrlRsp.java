/*
 * Reads documenturl and a previewurl string array from a successful JSON reply; a reply that is
 * not OK leaves both null.
 */
package com.welmerex.mobiark.mcm.http.event;

import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;

public class MCMGetPersonDocDownloadUrlOrPreviewUrlRsp extends BaseJsonResponseMsg{

	
	private String documenturl;
	private String[] previewurl;
	
	
	public MCMGetPersonDocDownloadUrlOrPreviewUrlRsp(){
		setMsgno(1060);
	}
	
	@Override
	public void init(HttpResponse httpresponse) {
		super.init(httpresponse);
		if (!isOK()) {
			return ;
		}

		try {
			// isNull is true for both a missing key and a JSON null, so either case leaves
			// documenturl untouched.
			if(!jso.isNull("documenturl")){
				documenturl = jso.getString("documenturl");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if(!jso.isNull("previewurl")){
				// previewurl is assigned only after every element is read, so a failure partway
				// through leaves it null rather than partly filled.
				String[] filepreviewurls = new String[1];
				try {
					JSONArray filepreviewurl = jso.getJSONArray("previewurl");
					filepreviewurls = new String[filepreviewurl.length()];
					for (int k = 0; k < filepreviewurl.length(); k++) {
						filepreviewurls[k] = filepreviewurl.getString(k);
					}
					previewurl = filepreviewurls;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	public String getDocumenturl() {
		return documenturl;
	}
	public String[] getPreviewurl() {
		return previewurl;
	}


	/**
	 * init does not fill this; only setOperatortype changes it from its default of 0.
	 */
	private int operatortype;
	public int getOperatortype() {
		return operatortype;
	}

	public void setOperatortype(int operatortype) {
		this.operatortype = operatortype;
	}
	

}
