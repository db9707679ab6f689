/*
 * Runs one upload HTTP POST as an AsyncTask and reports back through CallBack. A check-index
 * request posts headers only; any other type streams the file from the request's index through
 * MCMFileByPointEntity, with throttled progress. MCMUploadManager decides whether a running task
 * is still wanted: onPreExecute registers it, and progress and result delivery check isPostExist,
 * cancelling the task once its entry is gone. doCallback judges the outcome by HTTP status on a
 * separate thread.
 */
package com.welmerex.mobiark.mcm.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.welmerex.mobiark.mcm.PersonInfo;
import com.welmerex.mobiark.mcm.http.event.MCMDocUploadEvent;
import com.welmerex.mobiark.mcm.model.MCMDocUploadItem;
import com.welmerex.mobiark.mcm.model.MCMFileByPointEntity;
import com.welmerex.mobiark.mcm.util.MCMUploadManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MCMHttpFileUploadPost extends
        AsyncTask<HttpResponse, Integer, HttpResponse> {

    /**
     * The resume-index request type; it sends no file body, and its progress and results skip the
     * manager check.
     */
    public static final String type_checkIndex = "checkindex";

    /**
     * Shared by all tasks and only handed to MCMHttpUtil.doHttps.
     */
    private static com.welmerex.mobileark.common.http.TrustAllSSLSocketFactory socketFactory = null;
    DefaultHttpClient httpClient;
    private HttpUriRequest postMethod = null;
    HttpHost target = null;
    HttpHost proxy = null;
    private boolean isCanceled = false;
    /**
     * File length used as the progress denominator; time holds the last report instant and rate
     * the minimum milliseconds between reports.
     */
    private long totalSize;
    private long time;
    private int rate = 1000;

    private CallBack mCallBack;
    MCMFileByPointEntity fEntity;
    MCMDocUploadEvent req;
    Context context;
    MCMDocUploadItem item;
    private PersonInfo settingInfo;

    public void setReq(MCMDocUploadEvent req) {
        this.req = req;
    }

    public void setItem(MCMDocUploadItem item) {
        this.item = item;
    }

    public MCMHttpFileUploadPost(Context context, PersonInfo settingInfo) {
        super();
        this.context = context;
        this.settingInfo = settingInfo;
    }

    /**
     * Stops the streaming entity and aborts the HTTP request. postMethod exists only once
     * doInBackground has built it, and any exception from abort is printed and ignored.
     */
    public void setCanceled(boolean isCancled) {
        this.isCanceled = isCancled;
        if (fEntity != null) {
            fEntity.setCanceled(true);
        }
        if (isCancled) {
            try {
                postMethod.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface CallBack {
        void update(Integer progress);

        void onSuccess(HttpResponse response);

        void onSuccess();

        void onFailure();

        void onAbort();
    }

    /**
     * An invalid URL is only logged; the task still registers with the manager and runs.
     */
    protected void onPreExecute() { // 判断url是否正确
        try {
            String url = req.getUrl(settingInfo);
            if (!URLUtil.isNetworkUrl(url))
                throw new IllegalArgumentException("unvalid url for post!");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registering here means the manager entry exists before any progress or result checks
        // isPostExist.
        MCMUploadManager.getInstance().addUpload(item, this);
    }

    /**
     * Returns null for a null index, a missing file or a directory, or an index that does not
     * parse. The server index is passed on minus one, so "1" becomes 0.
     */
    public MCMFileByPointEntity getFileEntity(String index, String fileurl) {
        if (index == null) {
            return null;
        }
        MCMFileByPointEntity entity = null;
        File uploadFile = new File(fileurl);
        if (uploadFile != null && uploadFile.exists() && !uploadFile.isDirectory()) {
            try {
                int start = Integer.parseInt(index);
                entity = new MCMFileByPointEntity(uploadFile, start - 1,
                        "multipart/form-data",
                        new MCMFileByPointEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                long now = SystemClock.uptimeMillis();
                                // Progress is published at most once every rate ms; 1000000 of
                                // 4000000 bytes gives 25. totalSize is set right after the entity
                                // is built, before any transfer.
                                if (now - time >= rate) {
                                    time = now;
                                    publishProgress((int) (((float) num / totalSize) * 100));
                                }
                            }
                        });
                totalSize = uploadFile.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

    @Override
    protected HttpResponse doInBackground(HttpResponse... params) {
        if (isCancelled()) {
            return null;
        }
        HttpResponse response = null;
        HttpContext httpcontext = new BasicHttpContext();
        httpClient = MCMHttpUtil.createHttpClient(context);
        try {
            MCMHttpUtil.doHttps(context, req.getUrl(settingInfo), req.getPort(settingInfo), httpClient,
                    socketFactory, target, proxy, null);
            postMethod = new HttpPost(req.getUrl(settingInfo));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (postMethod instanceof HttpPost) {
            HttpPost hp = (HttpPost) postMethod;
            // Only data posts carry a body; check-index posts send headers only.
            if (!req.getType().equals(type_checkIndex)) {
                fEntity = getFileEntity(req.getIndex(), req.getFilePath());
                hp.setEntity(fEntity);
            }
            ArrayList<Header> list = req.getHttpReqHead(settingInfo, context);
            Header[] header = list.toArray(new Header[list.size()]);
            postMethod.setHeaders(header);

            try {
                response = httpClient.execute(hp, httpcontext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mCallBack != null) {
            if (req.getType().equals(type_checkIndex)) {
                /* 如果是校验index的任务 */
                mCallBack.update(values[0]);
            } else {
                /* 如果用户主动暂停，则无法更新进度 */
                boolean postExist = MCMUploadManager.getInstance().isPostExist(this);
                if (postExist) {
                    mCallBack.update(values[0]);
                } else {
                    setCanceled(true);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final HttpResponse response) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (isCanceled) {
                    setCanceled(true);
                    doCallback(response, false);
                } else {
                    if (req.getType().equals(type_checkIndex)) {
                        /* 当任务是验证校验index时，不能判断用户是否暂停 */
                        doCallback(response, false);
                    } else {
                        /* 如果用户暂停， 判断请求返回 ， 则不做处理；没有返回即上传失败 */
                        boolean postExist = MCMUploadManager.getInstance().isPostExist(MCMHttpFileUploadPost.this);
                        if (postExist) {
                            doCallback(response, false);
                        } else {
                            setCanceled(true);
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Status 300 or higher calls onFailure, and lower calls onSuccess(response). A missing
     * response calls onFailure, unless abort is true, in which case it calls onSuccess().
     */
    private void doCallback(HttpResponse response, boolean abort) {
        if (mCallBack != null) {
            if (response != null) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() >= 300) {
                    mCallBack.onFailure();
                } else {
                    mCallBack.onSuccess(response);
                }
            } else {
                if (!abort) {
                    mCallBack.onFailure();
                } else {
                    mCallBack.onSuccess();
                }
            }
        }
    }

    /**
     * Aborts the request and reports with abort set, so a null response reaches onSuccess() rather
     * than onFailure().
     */
    protected void onCancelled(HttpResponse responses) {
        setCanceled(true);
        doCallback(responses, true);
    }

    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }
}
