/*
 * Drives a chunked document upload as a chain of HTTP posts: beginUpload sends a check-index
 * request, and each reply saying the upload must continue makes onSuccess build a "document" post
 * that starts at the returned index, with a fresh callback, on the upload manager's executor.
 * Every outcome becomes a message to agent.mcmHandler using the UPLOAD_* codes. Progress from the
 * running post is copied into the shared MCMDocUploadItem. The item's entry in MCMUploadManager is
 * the shared switch: doFail and a suspended state remove it, and the post checks it before
 * reporting progress or results.
 */
package com.welmerex.mobiark.mcm.http;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.welmerex.mobiark.mcm.MobileArkMCMAgent;
import com.welmerex.mobiark.mcm.PersonInfo;
import com.welmerex.mobiark.mcm.http.event.MCMDocUploadEvent;
import com.welmerex.mobiark.mcm.http.event.MCMDocUploadRsp;
import com.welmerex.mobiark.mcm.model.MCMDocUploadItem;
import com.welmerex.mobiark.mcm.util.MCMUploadManager;
import com.welmerex.mobiark.mcm.util.MCMUtils;

import java.io.File;

import org.apache.http.HttpResponse;

public class MCMDocUploadCallback implements MCMHttpFileUploadPost.CallBack{
    private static final String TAG = MCMDocUploadCallback.class
            .getSimpleName();

    /**
     * Codes sent in msg.what to agent.mcmHandler; UPLOAD_UPDATE_PROCESS carries a percentage in
     * arg1 and UPLOAD_OTHERS carries the server's result message in obj.
     */
    public static final int UPLOAD_SUCCESS = 1;
    public static final int UPLOAD_FAILED = 2;
    public static final int UPLOAD_DOC_NOT_EXISTS = 3;
    public static final int UPLOAD_OTHERS = 4;
    public static final int UPLOAD_UPDATE_PROCESS = 5;

    private MCMDocUploadEvent req;
    private Context context;
    MCMDocUploadItem item;
    private PersonInfo settings;
    private MobileArkMCMAgent agent;

    public MCMDocUploadCallback(Context context, MCMDocUploadEvent req,
                                MCMDocUploadItem item, PersonInfo settingInfo,MobileArkMCMAgent agent) {
        this.context = context;
        this.req = req;
        this.item = item;
        this.settings = settingInfo;
        this.agent = agent;
    }

    /**
     * Item states numbered 0 to 7 in declared order; update() sets UPLOADING, onAbort() sets
     * SUSPEND and doFail sets FAIL.
     */
    public static class UPLOAD_STATUS{
        public final static int UPLOAD_STATE_NONE = 0;
        public final static int UPLOAD_STATE_START = UPLOAD_STATE_NONE + 1;
        public final static int UPLOAD_STATE_UPLOADING = UPLOAD_STATE_START + 1;// 上传中
        public final static int UPLOAD_STATE_SUSPEND = UPLOAD_STATE_UPLOADING + 1;// 上传暂停
        public final static int UPLOAD_STATE_FAIL = UPLOAD_STATE_SUSPEND + 1;
        public final static int UPLOAD_STATE_SUCCESS = UPLOAD_STATE_FAIL + 1;
        public final static int UPLOAD_STATE_QUEEN = UPLOAD_STATE_SUCCESS + 1;
        public final static int UPLOAD_STATE_WAIT = UPLOAD_STATE_QUEEN + 1;

    }

    /**
     * Starts with a check-index request at index "0" that asks the server how much of the file it
     * already holds. The post is registered with the upload manager under item before it runs, so
     * its progress and result are treated as live. Replies come back to this callback, whose
     * onSuccess reads the constructor's req and item rather than these arguments.
     */
    public void beginUpload(Context context, String folderId,
                            String folderName, String folderType, String fileDocUrl,
                            String fileName, long fileDocSize, String md5,
                            MCMDocUploadItem item, PersonInfo settingInfo) {
        MCMDocUploadEvent event = new MCMDocUploadEvent(settingInfo);
        event.setFilePath(fileDocUrl);
        event.setFileid(md5);
        event.setFileName(fileName);
        event.setIndex("0");
        event.setLength(fileDocSize);
        event.setFoldertype(folderType);
        event.setType(MCMHttpFileUploadPost.type_checkIndex);
        event.setFolderid(folderId);
        event.setFoldername(folderName);
        event.getUrl(settingInfo);
        MCMHttpFileUploadPost post = new MCMHttpFileUploadPost(context,
                settingInfo);
        post.setReq(event);
        post.setCallBack(this);
        MCMUploadManager.getInstance().addUpload(item, post);
        post.execute();
    }

    @Override
    public void onSuccess(HttpResponse response) {
         MCMDocUploadRsp rsp = new MCMDocUploadRsp();
         Log.d(TAG, "onSuccess:" + rsp.getResultcode() + ":"
         + rsp.getResultmessage() + ";"+"index:"+rsp.getUpLoadIndex());
        try {
            rsp.init(response);
        } catch (Exception e1) {
            e1.printStackTrace();
            doFail(true);
            return;
        }
        boolean ok = rsp.isOK();
        if (ok) {// 表示上传成功
            // Success is reported only when the reply also carries an upload index.
            if (rsp.getUpLoadIndex() != null) {
                agent.mcmHandler.sendEmptyMessage(UPLOAD_SUCCESS);
            }

        } else if (rsp.isGoUpload()) {// 表示上传未完成
            // Only a check-index reply starts a data post; a go-upload reply to a document post is
            // passed on as UPLOAD_OTHERS with the server's message.
            if (req.getType().equals(MCMHttpFileUploadPost.type_checkIndex)) {
                MCMDocUploadEvent event = new MCMDocUploadEvent(settings);
                File file = new File(req.getFilePath());
                if (file.exists() && file.isFile()) {
                    // 更新进度值
                    Message msg = new Message();
                    msg.what = UPLOAD_UPDATE_PROCESS;
                    // Percent already held by the server, for example index 512000 of a
                    // 2048000-byte file gives 100*512000/2048000 = 25. The multiplication is done
                    // in long before the cast, and an empty file reports 0.
                    msg.arg1 = file.length() == 0 ? 0 : (int) (100 * Long.parseLong(rsp
                            .getUpLoadIndex()) / file.length());
                    agent.mcmHandler.sendMessage(msg);

                    event.setFilePath(req.getFilePath());
                    // The whole file's MD5 is recomputed as the file id; if it cannot be computed
                    // the chain stops without sending any message.
                    String md5 = MCMUtils.getBigFileMD5(req.getFilePath());
                    if (md5 != null) {
                        event.setFileid(md5);
                        event.setFileName(file.getName());
                        event.setIndex(rsp.getUpLoadIndex());
                        event.setLength(file.length());
                        // The "document" type makes MCMHttpFileUploadPost attach the file body
                        // from the index instead of posting headers only.
                        event.setType("document");
                        event.setFoldertype(req.getFoldertype());
                        event.setFolderid(req.getFolderid());
                        event.setFoldername(req.getFoldername());
                        event.getUrl(settings);
                    } else {
                        return;
                    }
                    MCMHttpFileUploadPost post = new MCMHttpFileUploadPost(
                            context, settings);
                    post.setReq(event);
                    post.setItem(item);
                    // Each chunk post gets a new callback bound to its own event, so the next
                    // reply is judged against the document request, not the check-index one.
                    post.setCallBack(new MCMDocUploadCallback(context, event,
                            item, settings,agent));
                    post.executeOnExecutor(MCMUploadManager.getInstance()
                            .getExecutor());
                } else {
                    agent.mcmHandler.sendEmptyMessage(UPLOAD_DOC_NOT_EXISTS);
                }
            } else {
                Message msg = new Message();
                msg.what = UPLOAD_OTHERS;
                msg.obj = rsp.getResultmessage();
                agent.mcmHandler.sendMessage(msg);
            }

        } else if (rsp.isFileExist()) { // 名称已经存在
            Message msg = new Message();
            msg.what = UPLOAD_OTHERS;
            msg.obj = rsp.getResultmessage();
            agent.mcmHandler.sendMessage(msg);
        }

        else if (rsp.isMd5Diff()) {
            // The post is removed from the manager first, then either the server's message or a
            // missing-file code is reported.
            MCMUploadManager.getInstance().stopUpload(item);
            File file = new File(req.getFilePath());
            if (file.exists() && file.isFile()) {
                Message msg = new Message();
                msg.what = UPLOAD_OTHERS;
                msg.obj = rsp.getResultmessage();
                agent.mcmHandler.sendMessage(msg);
            } else {
                agent.mcmHandler.sendEmptyMessage(UPLOAD_DOC_NOT_EXISTS);
            }

        }

        else if (rsp.isNoPermit()) { // 失败，无权限
            Message msg = new Message();
            msg.what = UPLOAD_OTHERS;
            msg.obj = rsp.getResultmessage();
            agent.mcmHandler.sendMessage(msg);
        } else {
            doFail(false);
        }

    }

    /**
     * Reports failure, removes the item's post from the manager so later progress and results from
     * it are ignored, and marks the item FAIL.
     */
    private void doFail(boolean isShowToast) {
        agent.mcmHandler.sendEmptyMessage(UPLOAD_FAILED);
        MCMUploadManager.getInstance().stopUpload(item);
        item.setUploadState(UPLOAD_STATUS.UPLOAD_STATE_FAIL);
    }

    @Override
    public void onSuccess() {
        // 表示上传成功
        agent.mcmHandler.sendEmptyMessage(UPLOAD_SUCCESS);
    }

    @Override
    public void onFailure() {
        doFail(true);
    }

    @Override
    public void update(Integer progress) {
        if (item != null) {
            if (item == null) {
                MCMUploadManager.getInstance().stopUpload(item);
                return;
            }
            if (item.getUploadState() == UPLOAD_STATUS.UPLOAD_STATE_SUSPEND) {
                MCMUploadManager.getInstance().stopUpload(item);
                return;
            } else {
                item.setCurrentProgress(progress);
                item.setUploadState(UPLOAD_STATUS.UPLOAD_STATE_UPLOADING);
                // 更新进度值
                Message msg = new Message();
                msg.what = UPLOAD_UPDATE_PROCESS;
                msg.arg1 = progress;
                agent.mcmHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onAbort() {
        // Only marks the state; the next update() call is what removes the post from the manager.
        item.setUploadState(UPLOAD_STATUS.UPLOAD_STATE_SUSPEND);
    }
}
