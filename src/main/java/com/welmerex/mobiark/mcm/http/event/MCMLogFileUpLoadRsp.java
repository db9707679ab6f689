package com.welmerex.mobiark.mcm.http.event;

import com.welmerex.mobileark.common.http.BaseJsonResponseMsg;

/**
 * 文件上传响应基类：服务器已收到的位置index
 */
public class MCMLogFileUpLoadRsp extends BaseJsonResponseMsg {

	protected String upLoadIndex;

	public String getUpLoadIndex() {
		return upLoadIndex;
	}
}
