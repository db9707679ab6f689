/*
 * Holds one folder's metadata, filled from a JSON object by toParseFileFolder, and answers simple
 * questions about it from the stored strings. The root and department checks compare folderid and
 * foldertype with fixed codes, while the share and manage checks return constants. Equality and
 * hashing use folderid alone, and the class is Serializable, so instances can go wherever Java
 * serialization is used.
 */
package com.welmerex.mobiark.mcm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo implements Serializable {

	private static final long serialVersionUID = -7364150319919295637L;
	private String folderid; // 文件夹id -1表示根目录
	private String foldername; // 文件夹名字
	private String folderparentid; // 上级文件夹id
	private String createtime; // 日期
	private String foldertype;// 0-部门

	public String getFolderid() {
		return folderid;
	}

	/**
	 * Always true, whatever the folder's fields.
	 */
	public boolean isSharePermit() {
		return true;
	}

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	public String getFoldername() {
		return foldername;
	}

	public void setFoldername(String foldername) {
		this.foldername = foldername;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public void setFoldertype(String foldertype) {
		this.foldertype = foldertype;
	}

	public boolean isManageFolder() {
		return true;
	}

	/**
	 * Always false, like DocumentInfo.isShareFolder.
	 */
	public boolean isShareFolder() {
		return false;
	}

	/**
	 * Only the exact string "0" counts as a department folder; null gives false.
	 */
	public boolean isDeptFolder() {
		if (foldertype != null && "0".equals(foldertype)) {
			return true;
		}
		return false;
	}

	/**
	 * Root is marked by folderid "-1"; a null id is not root.
	 */
	public boolean isRootFolder() {
		if (folderid != null && "-1".equals(folderid)) {
			return true;
		}
		return false;
	}

	public String getFolderparentid() {
		return folderparentid;
	}

	public void setFolderparentid(String folderparentid) {
		this.folderparentid = folderparentid;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FolderInfo) {
			FolderInfo fl = (FolderInfo) o;
			if (fl.getFolderid().equals(folderid)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return folderid == null ? 0 : folderid.hashCode();
	}

	/**
	 * 解析文件文件夹信息
	 * 
	 * @param fileinfo
	 *            获得的文件信息Json
	 * @return 文件文件夹信息实体
	 */
	public static FolderInfo toParseFileFolder(JSONObject fileinfo) {
		// Like DocumentInfo.parseFormJson, each key is read in its own try, so a missing key
		// leaves only that field null; null input returns null.
		if (fileinfo == null) {
			return null;
		}
		FolderInfo fl = new FolderInfo();
		try {
			String folderid = fileinfo.getString("folderid");
			fl.setFolderid(folderid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// This block catches any Exception, while the others catch only JSONException.
		try {
			String folderparentid = fileinfo.getString("folderparentid");
			fl.setFolderparentid(folderparentid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String foldername = fileinfo.getString("foldername");
			fl.setFoldername(foldername);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String createtime = fileinfo.getString("createtime");
			fl.setCreatetime(createtime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			String foldertype = fileinfo.getString("foldertype");
			fl.setFoldertype(foldertype);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fl;
	}
}
