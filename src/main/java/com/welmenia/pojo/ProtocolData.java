/*
 * Holds one received packet: a type byte, which decides between media and JSON handling, and its
 * payload.
 */
package com.welmenia.pojo;

/**
 * 一个收到的数据包：类型与数据（已解密）
 */
public class ProtocolData {

	private byte nType;		// 包类型 0x01、0x02 为媒体数据
	private byte[] buf;		// 数据

	public byte getnType() {
		return nType;
	}

	public void setnType(byte nType) {
		this.nType = nType;
	}

	public byte[] getBuf() {
		return buf;
	}

	public void setBuf(byte[] buf) {
		this.buf = buf;
	}
}
