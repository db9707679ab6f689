/*
 * Describes one document upload to the /clientupload address and sends all its metadata as HTTP
 * headers rather than in a body. getHttpReqHead reads the public fields and folder settings when
 * it is called, so they must be set before it. getParam packs the folder data plus ecid,
 * credentials and token from the PersonInfo given to the constructor into JSON, then turns that
 * into Base64 text for the param header.
 */
package com.welmerex.mobiark.mcm.http.event;

import android.content.Context;

import com.welmerex.mobiark.mcm.DocumentInfo;
import com.welmerex.mobiark.mcm.PersonInfo;
import com.welmerex.mobiark.mcm.util.Base64Util;
import com.welmerex.mobiark.mcm.util.MCMUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MCMDocUploadEvent extends BaseRequest {
	public static final String type_document = "document";
	public String fileid;
	public long length;
	public String index;
	public String fileName;
	public String type;
	private String filePath;

	public String getFoldername() {
		return foldername;
	}

	public void setFoldername(String foldername) {
		this.foldername = foldername;
	}

	private String foldername;

	public void setFoldertype(String foldertype) {
		this.foldertype = foldertype;
	}

	public void setFolderid(String folderid) {
		this.folderid = folderid;
	}

	private String foldertype;
	private String folderid;
	/**
	 * Source of ecid, credentials and token for getParam; the PersonInfo passed to getHttpReqHead
	 * is not used.
	 */
	private PersonInfo settings;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public MCMDocUploadEvent(PersonInfo settings) {
		super(BaseRequest.EVE_LOGFILEUPLOAD);
		this.settings = settings;
		// Empty strings keep the header values non-null until the caller sets them; length starts
		// at 0.
		fileid = "";
		index = "";
		fileName = "";
		type = "";

	}

	/**
	 * Replaces the base headers entirely: there is no super call, so no User-Agent, Cookie or
	 * serverip header is sent, and the connection is closed after the request.
	 */
	@Override
	public ArrayList<Header> getHttpReqHead(PersonInfo settinginfo,Context ctx) {
		headList.add(new BasicHeader("Connection", "close"));
		headList.add(new BasicHeader("fileid", fileid));
		headList.add(new BasicHeader("length", length + ""));
		headList.add(new BasicHeader("index", index));
		// The file name is sent as Base64 of its default-charset bytes.
		headList.add(new BasicHeader("fileName",new String(Base64Util.encodeBase64(fileName.getBytes(), false))));
		headList.add(new BasicHeader("type", type));
		headList.add(new BasicHeader("Content-Type",
				"application/octet-stream"));

		headList.add(new BasicHeader("esn", MCMUtils
				.getImei(ctx))); 

		headList.add(new BasicHeader("param", getParam()));

		return headList;
	}

	/**
	 * Example: a non-share foldertype "x" with folderid "7" gives an outer object with type
	 * "document" and a param object holding folderid "7", foldertype "x", ecid, loginid, password
	 * and token, which is then encoded as a whole.
	 */
	private String getParam() {
		StringBuffer body = new StringBuffer();
		JSONObject json = new JSONObject();
		try {
			json.put("type", type_document);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject paramJson = new JSONObject();
		// Folder keys are added only when foldertype is set; the share type also adds fixed appid
		// and appname values.
		if (foldertype != null) {
			if (DocumentInfo.FILE_TYPE.SHARE.getValue().equals(foldertype)) {
				try {
					paramJson.put("folderid", folderid);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					paramJson.put("appid", "im");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					paramJson.put("appname", "即时通讯");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} else {
				try {
					paramJson.put("folderid", folderid);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			}
		}
		try {
			// org.json's put removes the key when the value is null, so a missing ecid, token or
			// foldertype leaves that key out.
			paramJson.put("ecid", settings.getEcid());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// Each put has its own catch, so a failure on one key does not stop the others from being
		// added.
		try {
			try {
				paramJson.put("password",settings.getPassword());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			paramJson.put("loginid",settings.getLoginid());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			paramJson.put("foldertype", foldertype);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		try {
			paramJson.put("token",settings.getToken());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			json.put("param", paramJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		body.append(json.toString());
		byte[] encode = Base64Util.encodeBase64(body.toString().getBytes());
		return new String(encode);
	}

	/**
	 * @return the fileid
	 */
	public String getFileid() {
		return fileid;
	}

	/**
	 * @param fileid
	 *            the fileid to set
	 */
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	/**
	 * @return the length
	 */
	public long getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * @return the index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(String index) {
		this.index = index;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getFoldertype() {
		return foldertype;
	}

	public String getFolderid() {
		return folderid;
	}

}
