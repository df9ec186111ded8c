/*
 * Process-wide singleton holding one session's state: the encryption flag, handshake completion,
 * the peer's public key, our own private key and a command counter. getInstance creates it lazily
 * under the class lock. clear resets every field to its initial value.
 */
package com.welmenia.utility;

/**
 * 进程内的 SDK 会话状态：是否加密、握手（greeting）是否完成、对方公钥、自己的私钥、命令序号。
 * 命令连接和媒体连接共用这一份（编解码器按它决定包类型和加解密）。
 */
public class GlobalValue {
	private static GlobalValue instance;

	private boolean encode;
	private boolean greetingOK;
	private String publicKey;
	private String privateKey;
	private int cmdID;

	public static synchronized GlobalValue getInstance() {
		if (instance == null) {
			instance = new GlobalValue();
		}
		return instance;
	}

	/** 退出时清空会话状态 */
	public synchronized void clear() {
		encode = false;
		greetingOK = false;
		publicKey = null;
		privateKey = null;
		cmdID = 0;
	}

	public boolean isEncode() {
		return encode;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public boolean isGreetingOK() {
		return greetingOK;
	}

	public void setGreetingOK(boolean greetingOK) {
		this.greetingOK = greetingOK;
	}

	/** 对方（服务器）的公钥，发送时加密用 */
	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	/** 自己的私钥，接收时解密用 */
	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	/** 每条命令一个新序号，回复带回同一个 id */
	public synchronized int getCmdID() {
		// Pre-increments, so the first id after creation or clear is 1; it is synchronized so that
		// concurrent callers get distinct ids.
		return ++cmdID;
	}
}
