package com.welmerex.mobiark.mam.http;

import android.content.Context;

import com.welmerex.mobiark.mam.http.event.BaseRequest;
import com.welmerex.mobiark.mcm.http.MCMHttpHandler;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;

import org.apache.http.entity.ByteArrayEntity;

/**
 * MAM请求发送，交由MCMHttpHandler执行
 */
public class MAMHttpHandler {

	private Context context;

	public MAMHttpHandler(Context context) {
		this.context = context;
	}

	public void sendMessage(BaseRequest request, BaseResponse response) throws CusHttpException {
		new MCMHttpHandler(context).requestURL(request.getUrl(), request.getPort(), request.getHttpReqHead(context),
				new ByteArrayEntity(request.getHttpReqBody().getBytes()), response, true, true);
	}
}
