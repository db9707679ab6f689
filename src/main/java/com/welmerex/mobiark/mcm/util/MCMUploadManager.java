package com.welmerex.mobiark.mcm.util;

import com.welmerex.mobiark.mcm.http.MCMHttpFileUploadPost;
import com.welmerex.mobiark.mcm.model.MCMDocUploadItem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理正在进行的上传：每个上传记录对应其当前的请求
 */
public class MCMUploadManager {

	private static final int MAX_UPLOADS = 3; // 同时上传的最大数

	private static MCMUploadManager instance;

	private final Map<MCMDocUploadItem, MCMHttpFileUploadPost> uploads = new HashMap<MCMDocUploadItem, MCMHttpFileUploadPost>();
	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_UPLOADS);

	private MCMUploadManager() {
	}

	public static synchronized MCMUploadManager getInstance() {
		if (instance == null) {
			instance = new MCMUploadManager();
		}
		return instance;
	}

	/**
	 * 记录上传的当前请求；没有记录的请求不管理
	 */
	public synchronized void addUpload(MCMDocUploadItem item, MCMHttpFileUploadPost post) {
		if (item != null) {
			uploads.put(item, post);
		}
	}

	public synchronized boolean isPostExist(MCMHttpFileUploadPost post) {
		return uploads.containsValue(post);
	}

	/**
	 * 停止该上传的请求并不再管理
	 */
	public void stopUpload(MCMDocUploadItem item) {
		MCMHttpFileUploadPost post;
		synchronized (this) {
			post = uploads.remove(item);
		}
		if (post != null) {
			post.setCanceled(true);
		}
	}

	public ExecutorService getExecutor() {
		return executor;
	}
}
