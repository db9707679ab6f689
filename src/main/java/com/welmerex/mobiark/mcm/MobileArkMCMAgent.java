/*
 * Wraps three personal-document operations for callers: listing a folder, fetching a download or
 * preview URL, and uploading a file. Listing and URL requests run on a HttpMsgThread, which sends
 * the request through MCMHttpHandler and then posts the filled response to mcmHandler. Uploads run
 * through MCMHttpFileUploadPost with an MCMDocUploadCallback. mcmHandler switches on the message
 * number and forwards each result to the listener stored by the latest call of that kind, so a
 * newer call redirects the callbacks of an earlier one still in flight.
 */
package com.welmerex.mobiark.mcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmerex.mobiark.mcm.http.MCMDocUploadCallback;
import com.welmerex.mobiark.mcm.http.MCMHttpFileUploadPost;
import com.welmerex.mobiark.mcm.http.MCMHttpHandler;
import com.welmerex.mobiark.mcm.http.event.BaseRequest;
import com.welmerex.mobiark.mcm.http.event.MCMDocUploadEvent;
import com.welmerex.mobiark.mcm.http.event.MCMGetPersonDocDownloadUrlOrPreviewUrlEvent;
import com.welmerex.mobiark.mcm.http.event.MCMGetPersonDocDownloadUrlOrPreviewUrlRsp;
import com.welmerex.mobiark.mcm.http.event.MCMGetPersonDocumentListEvent;
import com.welmerex.mobiark.mcm.http.event.MCMGetPersonDocumentListRsp;
import com.welmerex.mobiark.mcm.model.MCMDocUploadItem;
import com.welmerex.mobiark.mcm.util.DateUtil;
import com.welmerex.mobiark.mcm.util.MCMUploadManager;
import com.welmerex.mobiark.mcm.util.MCMUtils;
import com.welmerex.mobileark.common.util.Utils;
import com.welmerex.mobileark.common.exception.CusHttpException;
import com.welmerex.mobileark.common.http.BaseResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MobileArkMCMAgent {
    private Context mContext;

    /**
     * Sort codes accepted by the order argument of getPersonDocumentList.
     */
    public static final int TIME_ORDER = 0;// 文件夹内文档或文件排序方式 时间
    public static final int SIZE_ORDER = 1;// 文件排序方式 大小
    public static final int NAME_ORDER = 2;// 文件排序方式 名字

    /**
     * One listener is kept per operation kind; each public method overwrites its field, and
     * mcmHandler reads the field when the result arrives, not when the request was made.
     */
    private DocDownloadUrlOrPreviewUrlListener mUrlListener = null;
    private PersonDocumentListListener mListListener = null;
    public FileUploadListener mUploadListener = null;

    @SuppressLint("HandlerLeak")
    public Handler mcmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Case 1059 expects msg.obj to be a list response and case 1060 a URL response; the
            // remaining cases are status codes from MCMDocUploadCallback.
            switch (msg.what) {
            case 1059:
                if (mListListener != null) {
                    MCMGetPersonDocumentListRsp rsp = (MCMGetPersonDocumentListRsp) msg.obj;
                    // Status 0 means the response reported OK, and -1 means anything else; the
                    // message and both lists are passed on as the response holds them.
                    mListListener.finishCallBack(rsp.isOK() ? 0 : -1, rsp.getResultmessage(), rsp.getDocumentList(),
                            rsp.getFolderList());
                }
                break;
            case 1060:
                if (mUrlListener != null) {
                    MCMGetPersonDocDownloadUrlOrPreviewUrlRsp rsp = (MCMGetPersonDocDownloadUrlOrPreviewUrlRsp) msg.obj;
                    // A null or empty preview array becomes an empty list, so the listener never
                    // receives null for previews.
                    List<String> previewUrl = new ArrayList<String>();
                    if (rsp.getPreviewurl() != null && rsp.getPreviewurl().length > 0) {
                        previewUrl = Arrays.asList(rsp.getPreviewurl());
                    }
                    mUrlListener.finishCallBack(rsp.isOK() ? 0 : -1, rsp.getResultmessage(), rsp.getDocumenturl(),
                            previewUrl);
                }
                break;
            case MCMDocUploadCallback.UPLOAD_SUCCESS: // 上传成功
                if (mUploadListener != null) {
                    // Upload results use status 0 for success with progress 100, -1 for any
                    // failure with progress 0, and 1 while uploading with progress taken from
                    // msg.arg1. Messages come from string resources looked up by name, except
                    // UPLOAD_OTHERS, which passes msg.obj as the text.
                    mUploadListener.finishCallBack(0,
                            mContext.getResources().getString(Utils
                                    .getResourcesIdentifier(mContext, "R.string.mcmsdk_upload_success")),
                            100);
                }
                break;
            case MCMDocUploadCallback.UPLOAD_FAILED: // 上传失败
                if (mUploadListener != null) {
                    mUploadListener.finishCallBack(-1,
                            mContext.getResources().getString(Utils
                                    .getResourcesIdentifier(mContext, "R.string.mcmsdk_upload_failed")),
                            0);
                }
                break;
            case MCMDocUploadCallback.UPLOAD_DOC_NOT_EXISTS: // 文档不存在
                if (mUploadListener != null) {
                    mUploadListener.finishCallBack(-1,
                            mContext.getResources().getString(Utils
                                    .getResourcesIdentifier(mContext, "R.string.mcmsdk_upload_doc_not_exist")),
                            0);
                }
                break;
            case MCMDocUploadCallback.UPLOAD_OTHERS: // 上传异常
                if (mUploadListener != null) {
                    // msg.obj must be a String here, unlike the list and URL cases, where it is a
                    // response object.
                    mUploadListener.finishCallBack(-1, (String) msg.obj,
                            0);
                }
                break;
            case MCMDocUploadCallback.UPLOAD_UPDATE_PROCESS: // 上传中
                if (mUploadListener != null) {
                    mUploadListener.finishCallBack(1,
                            mContext.getResources().getString(
                                    Utils.getResourcesIdentifier(mContext, "R.string.mcmsdk_upload_uploading")),
                            msg.arg1);
                }
                break;
            }
        }
    };

    public MobileArkMCMAgent(Context context) {
        mContext = context;
    }

    /**
     * 获取个人文档列表
     * @param context 环境
     * @param personInfo 个人信息
     * @param folderid 文件夹id
     * @param order 排序方式
     * @param listener 结果回调
     */
    public void getPersonDocumentList(Context context, PersonInfo personInfo, String folderid, int order,
            PersonDocumentListListener listener) {
        // The listener is stored before the thread starts, so it is in place when mcmHandler
        // receives the result.
        mListListener = listener;
        MCMGetPersonDocumentListEvent req = new MCMGetPersonDocumentListEvent();
        // Any other order value leaves the request's default order untouched.
        switch (order) {
        case TIME_ORDER:
            req.setTimeOrder();
            break;
        case SIZE_ORDER:
            req.setSizeOrder();
            break;
        case NAME_ORDER:
            req.setNameOrder();
            break;
        default:
            break;
        }
        // "2" marks a personal request, matching the personal type code noted in DocumentInfo.
        req.type = "2";// 个人
        req.folderid = folderid;
        MCMGetPersonDocumentListRsp rsp = new MCMGetPersonDocumentListRsp();
        try {
            // The request runs on its own thread, so this method returns at once and the result
            // arrives later through mcmHandler.
            HttpMsgThread httpthread = new HttpMsgThread(context, req, rsp, personInfo);
            httpthread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文档下载url
     * @param context 环境
     * @param personInfo 个人信息  
     * @param documentid 文件唯一标识
     * @param operatortype 文档操作类型 1-下载 2-预览
     * @param listener 结果回调
     */
    public void getDocDownloadUrlOrPreviewUrl(Context context, PersonInfo personInfo, String documentid,
            String operatortype, DocDownloadUrlOrPreviewUrlListener listener) {
        mUrlListener = listener;
        MCMGetPersonDocDownloadUrlOrPreviewUrlEvent urlReq = new MCMGetPersonDocDownloadUrlOrPreviewUrlEvent();
        urlReq.setType("2");
        urlReq.setDocumentid(documentid);
        MCMGetPersonDocDownloadUrlOrPreviewUrlRsp urlRsp = new MCMGetPersonDocDownloadUrlOrPreviewUrlRsp();
        // Only "1" selects download; every other value selects preview, and the response records 1
        // or 2 to match. A null operatortype throws here, before any request is made.
        if (operatortype.equals("1")) { // 下载
            urlReq.setDownloadOp();
            urlRsp.setOperatortype(1);
        } else { // 预览
            urlReq.setPreviewOp();
            urlRsp.setOperatortype(2);
        }
        try {
            HttpMsgThread httpthread = new HttpMsgThread(context, urlReq, urlRsp, personInfo);
            httpthread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化上传的item
     * @param context 环境
     * @param settingInfo 用户信息
     * @param folderid 文件夹id
     * @param foldertype 文件夹类型
     * @param foldername 文件夹名称
     * @param field 文件唯一标识
     * @param filePath 文件路径
     * @param fileName 文件名称
     * @return 上传文件item
     */
    private MCMDocUploadItem getUploadItem(Context context, PersonInfo settingInfo, String folderid, String foldertype,
            String foldername, String field, String filePath, String fileName) {
        // The item starts in UPLOAD_STATE_NONE with category "loading" and md5 set from field. It
        // is stamped with the current local time as yyyy-MM-dd HH:mm:ss, and its account and ecid
        // come from settingInfo.
        MCMDocUploadItem item = new MCMDocUploadItem();
        item.setFolderid(folderid);
        item.setFolderType(foldertype);
        item.setFolderName(foldername);
        item.setMd5(field);
        item.setFilePath(filePath);
        item.setFileName(fileName);
        item.setCategoryName("loading");
        item.setUploadState(MCMDocUploadCallback.UPLOAD_STATUS.UPLOAD_STATE_NONE);
        item.setCreatetime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));// 当前时间
        item.setOwnAccount(settingInfo.getLoginid());
        item.setEcid(settingInfo.getEcid());
        return item;
    }

    /**
     * 上传文件
     * @param context 环境
     * @param personInfo 个人信息
     * @param filePath 文件路径
     * @param folderId 文件夹id
     * @param listener 结果回调
     */
    public void fileUpload(Context context, PersonInfo personInfo, String filePath, String folderId,
            FileUploadListener listener) {
        mUploadListener = listener;
        File file = new File(filePath);
        // A path that does not exist or is not a regular file does nothing: no request is sent and
        // the listener is never called.
        if (file.exists() && file.isFile()) {
            // The MD5 of the whole file serves as the file id on both the request and the upload
            // item.
            String bigFileMD5 = MCMUtils.getBigFileMD5(filePath);
            // 封装成uploadItem实体
            MCMDocUploadItem item = getUploadItem(context, personInfo, folderId, "2", "", bigFileMD5,
                    filePath, file.getName());
            // 发送http请求
            MCMDocUploadEvent req = new MCMDocUploadEvent(personInfo);
            req.setFilePath(filePath);// 文件路径
            req.setFileid(bigFileMD5);
            req.setFileName(file.getName());
            req.setIndex("0");
            req.setLength(file.length());
            req.setFoldertype("2");// 个人
            // The first request is sent as type "checkindex" at index "0" with the full file
            // length, under folder type "2" and an empty folder name.
            req.setType("checkindex");
            req.setFolderid(folderId);
            req.setFoldername("");
            req.getUrl(personInfo);
            MCMHttpFileUploadPost post = new MCMHttpFileUploadPost(context, personInfo);
            post.setReq(req);
            // The callback receives the request, the item and this agent, and the upload status
            // codes handled in mcmHandler are its constants.
            post.setCallBack(new MCMDocUploadCallback(context, req, item, personInfo, MobileArkMCMAgent.this));
            // The item and the post are registered with the shared upload manager before execute
            // starts the request.
            MCMUploadManager.getInstance().addUpload(item, post);
            post.execute();// 执行http请求
        }
    }

    private class HttpMsgThread extends Thread {
        private BaseRequest request;
        private BaseResponse response;
        private Context context;
        private PersonInfo settings;

        public HttpMsgThread(Context context, BaseRequest request, BaseResponse response, PersonInfo settings) {
            this.request = request;
            this.response = response;
            this.context = context;
            this.settings = settings;
        }

        /**
         * The message is always posted, even after an exception, so the listener always gets a
         * callback. On failure the response keeps whatever state it had, with the number of a
         * CusHttpException recorded on it.
         */
        @Override
        public void run() {
            try {
                MCMHttpHandler handler = new MCMHttpHandler(context);
                handler.sendMessage(request, response, settings);
                Log.d(getClass().getSimpleName(), "sendhttp over...");
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof CusHttpException) {
                    CusHttpException cEx = (CusHttpException) e;
                    response.setInteralErrorNo(cEx.getExNo());
                }
            }

            // msg.what comes from the response itself, which is how mcmHandler tells the list
            // response from the URL response.
            Message msg = new Message();
            msg.what = response.getMsgno();
            msg.obj = response;
            mcmHandler.sendMessage(msg);
        }
    }

}
