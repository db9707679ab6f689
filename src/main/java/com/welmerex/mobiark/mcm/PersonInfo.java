package com.welmerex.mobiark.mcm;

/**
 * 宿主传入的用户信息：服务器地址端口、企业id、登录名、密码、token
 */
public class PersonInfo {
	private String ip;
	private String port;
	private String ecid;
	private String loginid;
	private String password;
	private String token; // 有token时以token登录，否则以登录名和密码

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

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
