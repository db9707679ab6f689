/*
 * Upload reply that classifies the inherited resultcode string: "1" is reported by isGoUpload, and
 * "2", "-2" and "-3" each have their own check.
 */
package com.welmerex.mobiark.mcm.http.event;

import org.apache.http.HttpResponse;

public class MCMDocUploadRsp extends MCMLogFileUpLoadRsp{

	
	public MCMDocUploadRsp() {
		super();
	}

	@Override
	public void init(HttpResponse httpresponse) {
		super.init(httpresponse);
		// For an OK reply or code "1", the server's index field is copied to upLoadIndex; if the
		// field is missing, the error is logged and upLoadIndex stays unchanged.
		if (isOK() || isGoUpload()) {
			try {
				upLoadIndex = jso.getString("index");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public boolean isGoUpload() {
		if (resultcode != null && "1".equals(resultcode)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 文件存在
	 *@return true or false
	 */
	public boolean isFileExist() {
		if (resultcode != null && "2".equals(resultcode)) {
			return true;
		}
		return false;
	}
	
	/**
	 *MD5是否不同
	 *@return true or false
	 */
	public boolean isMd5Diff() {
		if (resultcode != null && "-2".equals(resultcode)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 是否无权限
	 *@return true or false
	 */
	public boolean isNoPermit() {
		if (resultcode != null && "-3".equals(resultcode)) {
			return true;
		}
		return false;
	}
}
