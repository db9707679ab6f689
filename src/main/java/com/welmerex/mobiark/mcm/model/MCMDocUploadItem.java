package com.welmerex.mobiark.mcm.model;

/**
 * 一次上传的记录
 */
public class MCMDocUploadItem {
	private String folderid;
	private String folderType;
	private String folderName;
	private String md5;
	private String filePath;
	private String fileName;
	private String categoryName;
	private int uploadState; // MCMDocUploadCallback.UPLOAD_STATUS
	private int currentProgress;
	private String createtime;
	private String ownAccount;
	private String ecid;

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setOwnAccount(String ownAccount) {
		this.ownAccount = ownAccount;
	}

	public void setEcid(String ecid) {
		this.ecid = ecid;
	}
}
