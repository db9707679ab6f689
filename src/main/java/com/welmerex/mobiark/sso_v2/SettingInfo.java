package com.welmerex.mobiark.sso_v2;

/**
 * setting文件信息
 */
public class SettingInfo {
	private String ip;
	private String port;
	private String ecid;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getEcid() {
		return ecid;
	}

	public void setEcid(String ecid) {
		this.ecid = ecid;
	}
}
