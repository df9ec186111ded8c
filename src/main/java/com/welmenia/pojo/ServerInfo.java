/*
 * Holds the logic server address returned by the master login. The IP stays null when the login
 * failed.
 */
package com.welmenia.pojo;

/**
 * 主服务器登录返回的逻辑服务器地址
 */
public class ServerInfo {

	private String strIP;	// 服务器IP，登录失败时为null
	private int nPort;		// 服务器端口

	public String getStrIP() {
		return strIP;
	}

	public void setStrIP(String strIP) {
		this.strIP = strIP;
	}

	public int getnPort() {
		return nPort;
	}

	public void setnPort(int nPort) {
		this.nPort = nPort;
	}
}
