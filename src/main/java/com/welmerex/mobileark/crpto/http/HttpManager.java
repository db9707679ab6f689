/*
 * Sends a request object as an HTTP POST through a single Apache HttpClient and fills a response
 * object with the outcome. The constructor builds the client once, with connect and read timeouts
 * and a thread-safe connection manager for http and https, so one instance can serve concurrent
 * calls. sendMessage reads the URL, headers and body from the RequestMsg. On status 200 it hands
 * the raw HttpResponse to ResponseMsg.init to parse. Any other status or exception marks the
 * response failed with an error text instead of throwing.
 */
package com.welmerex.mobileark.crpto.http;

import android.content.Context;
import android.util.Log;

import com.welmerex.mobileark.common.http.TrustAllSSLSocketFactory;
import com.welmerex.mobileark.crpto.util.CryptoUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpManager {

	/**
	 * Both timeouts are in seconds and are multiplied by 1000 in the constructor, giving 30000 ms
	 * each.
	 */
	private static int ConnectionTimeout = 30;

	private static int ReadTimeOut = 30;
	
	Context context;
	

    private DefaultHttpClient httpclient;
	

    private TrustAllSSLSocketFactory socketFactory = null;
    
	public HttpManager(Context c){
		context = c;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, ConnectionTimeout * 1000);
		HttpConnectionParams.setSoTimeout(params, ReadTimeOut * 1000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe manager pools connections, so every response entity has to be fully
		// consumed for its connection to go back to the pool.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpclient = new DefaultHttpClient(cm, params);
	}


	public void sendMessage(RequestMsg req, ResponseMsg presponse){

		String url = req.getUrl();

		Log.d("test", url);
		HttpPost httpPost = new HttpPost(url);
		try {
			// The header list is fetched twice, once for the array size. A null list or null body
			// throws here and lands in the outer catch as a network error.
			httpPost.setHeaders( req.getHttpReqHead().toArray(new Header[req.getHttpReqHead().size()]) );

			String body = req.getHttpReqBody();
			
			ByteArrayEntity reqentity =  new ByteArrayEntity(body.getBytes());
			
			httpPost.setEntity(reqentity);

			
			long begintime = System.currentTimeMillis();

			HttpResponse httpresponse = httpclient.execute(httpPost);
            // Only status 200 counts as success, and init is left to read the entity; an exception
            // thrown out of init is reported as a network error.
            if( httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                try{
					presponse.init(httpresponse);
                } catch ( Exception ee ) {
                    ee.printStackTrace();
                    presponse.setOK(false);
					presponse.setNetWorkError(true);
					presponse.setErrInfo("请求超时，请检查网络连接情况");
                }
            }else{
                Log.e(getClass().getName(),"Error  Response"+ httpresponse.getStatusLine().toString());
                if (httpresponse.getEntity() != null) {
                    // A non-200 body is drained so the pooled connection is released. This path
                    // does not set the network-error flag, unlike the exception paths.
                    httpresponse.getEntity().consumeContent(); //release the connection to the pool
                }
                presponse.setOK(false);
				presponse.setErrInfo("请求超时，请检查网络连接情况");
            }
            long endtime = System.currentTimeMillis();
            // The elapsed time covers executing the request and running init, and it is logged
            // with the response class name.
            long costtime = endtime - begintime;

            Log.i(getClass().getName(),"pr time:"+costtime+"("+ presponse.getClass().getSimpleName() +")");	

		}catch (Exception e) {
			e.printStackTrace();
            presponse.setOK(false);
			presponse.setNetWorkError(true);
			presponse.setErrInfo("连接超时，服务器正在抢修中...");
		}
	}
		
	
	/**
	 * Returns a new list in which each header named exactly "url" becomes one named "$url" whose
	 * value is the Base64 of its UTF-8 value. Other headers are kept by reference in their order,
	 * and a null input gives an empty list. Example: url: a becomes $url: YQ==.
	 */
	private ArrayList<Header> base64EncodeHttpHeader( ArrayList<Header> header )
	{
		ArrayList<Header> headers = new ArrayList<Header>();
		if( header != null )
		{
			for( Header he: header )
			{
				String hName = he.getName();
				String hVal = he.getValue();
				if( "url".equals( hName ) )
				{
					String nwhName = "$"+hName;
					String nwhVal = CryptoUtil.base64Encode(hVal);
					Header tempHe = new BasicHeader(nwhName, nwhVal);
					headers.add(tempHe);
				}
				else
				{
					headers.add(he);
				}
			}
		}
		return headers;
	}
}
