/*
 * Holds one document's metadata as strings read from a JSON object, and derives permission and
 * size facts from them. parseFormJson builds an instance field by field. The flag getters turn the
 * string "1" into true, and the size getters parse the size string through MCMUtils. Identity
 * rests only on documentid: equals compares it and hashCode hashes it, so instances can be used as
 * set or map keys per document.
 */
package com.welmerex.mobiark.mcm;

import com.welmerex.mobiark.mcm.util.MCMUtils;

import org.json.JSONObject;

public class DocumentInfo {
	private String folderid; // 该路径节点id
	private String createtime; // 日期
	private String documentname; // 文件名称
	private String documentid; // 文档id
	private String type; // 1--企业文档 2--个人文档
	private String downloadflag; // 0--该文档不允许下载 1--该文档允许下载
	private String size;
	private String documentdesc;
	private String documentcreater;
	private String preview;// 是否支持预览 1--支持，0--不支持

	/**
	 * True only for the exact string "1"; null, "0" or any other value means no download.
	 */
	public boolean isPermitDownload() {
		if (downloadflag != null) {
			return "1".equals(downloadflag);
		}
		return false;
	}

	/**
	 * Always false for documents.
	 */
	public boolean isShareFolder() {
		return false;
	}

	/**
	 * Follows the same rule as the download flag: only "1" enables preview, and null or anything
	 * else disables it.
	 */
	public boolean isPreviewPermit() {
		if (preview != null) {
			return "1".equals(preview);
		}
		return false;
	}

	public String getFolderid() {
		return folderid;
	}

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getDocumentname() {
		return documentname;
	}

	public void setDocumentname(String documentname) {
		this.documentname = documentname;
	}

	public String getDocumentid() {
		return documentid;
	}

	public void setDocumentid(String documentid) {
		this.documentid = documentid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDownloadflag() {
		return downloadflag;
	}

	public void setDownloadflag(String downloadflag) {
		this.downloadflag = downloadflag;
	}

	public String getSize() {
		return size;
	}

	/**
	 * Parses the size with 0 as the fallback and formats it with MCMUtils.parseNetFileSize; if
	 * parsing throws NumberFormatException, the empty string is returned instead.
	 */
	public String getNetSize() {
		String netSize = "";
		try {
			float appSize = MCMUtils.parseToFloat(size, 0);
			netSize = MCMUtils.parseNetFileSize(appSize);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return netSize;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDocumentdesc() {
		return documentdesc;
	}

	public void setDocumentdesc(String documentdesc) {
		this.documentdesc = documentdesc;
	}

	public String getDocumentcreater() {
		return documentcreater;
	}

	public void setDocumentcreater(String documentcreater) {
		this.documentcreater = documentcreater;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	/**
	 * 解析文件信息
	 * 
	 * @param jso
	 *            获得的文件信息Json
	 * @return 文件信息实体
	 */
	public static DocumentInfo parseFormJson(JSONObject jso) {
		// Null input returns null; any other input yields an instance, even when every key is
		// missing.
		DocumentInfo doc = null;
		if (jso != null) {
			doc = new DocumentInfo();
		} else {
			return doc;
		}
		// Each key is read in its own try block, so a missing or unreadable key (getString throws)
		// leaves only that one field null and the rest are still filled.
		try {
			String documentname = jso.getString("documentname");
			doc.setDocumentname(documentname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String documentdesc = jso.getString("documentdesc");
			doc.setDocumentdesc(documentdesc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String documentid = jso.getString("documentid");
			doc.setDocumentid(documentid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String type = jso.getString("type");
			doc.setType(type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String folderid = jso.getString("folderid");
			doc.setFolderid(folderid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String downloadflag = jso.getString("downloadflag");
			doc.setDownloadflag(downloadflag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String preview = jso.getString("preview");
			doc.setPreview(preview);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String createtime = jso.getString("createtime");
			doc.setCreatetime(createtime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String size = jso.getString("size");
			doc.setSize(size);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			String documentcreater = jso.getString("documentcreater");
			doc.setDocumentcreater(documentcreater);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * A null size returns 0, and so does any exception while parsing.
	 */
	public int getSizeInByte() {
		if (size != null) {
			try {
				float appSize = MCMUtils.parseToFloat(size, 0);
				// The cast binds before the multiply, so the float is truncated first: size "2.7"
				// gives 2 * 1024 = 2048.
				return (int) appSize * 1024;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DocumentInfo) {
			DocumentInfo doc = (DocumentInfo) obj;
			if (doc.getDocumentid().equals(documentid)) {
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
		return documentid == null ? 0 : documentid.hashCode();
	}

	/**
	 * String codes for the type field: "1" and "2" match the enterprise and personal values noted
	 * on type, and "3" adds the SHARE kind.
	 */
	public static enum FILE_TYPE {
		ENTERPRISE("1"), PERSON("2"), SHARE("3");
		private String value;

		private FILE_TYPE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	}
}
