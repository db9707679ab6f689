package com.welmerex.mobiark.sso_v2.http;

import android.content.Context;

import com.welmerex.mobiark.mcm.http.MCMHttpHandler;
import com.welmerex.mobiark.sso_v2.http.event.BaseRequest;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;

import org.apache.http.entity.ByteArrayEntity;

/**
 * SSO请求发送，交由MCMHttpHandler执行
 */
public class SSOHttpHandler {

	private Context context;

	public SSOHttpHandler(Context context) {
		this.context = context;
	}

	public void sendMessage(BaseRequest request, BaseResponse response) throws CusHttpException {
		new MCMHttpHandler(context).requestURL(request.getUrl(), request.getPort(), request.getHttpReqHead(context),
				new ByteArrayEntity(request.getHttpReqBody().getBytes()), response, true, true);
	}
}
