/*
 * Holds the relay server IP and port, which NodeRequest fills when the media-server reply has ret
 * 1.
 */
package com.welmenia.manager;

/**
 * 摄像头的中转（媒体）服务器
 */
public class CameraInfo {

	private String transpondIP;		// 中转服务器IP
	private int transpondPort;		// 中转服务器端口

	public String getTranspondIP() {
		return transpondIP;
	}

	public void setTranspondIP(String transpondIP) {
		this.transpondIP = transpondIP;
	}

	public int getTranspondPort() {
		return transpondPort;
	}

	public void setTranspondPort(int transpondPort) {
		this.transpondPort = transpondPort;
	}
}
