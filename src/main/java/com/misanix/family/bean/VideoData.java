/*
 * Reply of a FastDFS upload, in which groupName and fileName together locate the stored file.
 */
package com.misanix.family.bean;

import com.google.gson.Gson;

/**
 * FastDFS 上传回执 {code, groupName, fileName}，code "1" 为成功。toString 还原成 JSON：
 * 聊天把它存作语音地址，播放时再解析。
 */
public class VideoData {
	private String code;
	private String groupName;
	private String fileName;

	public String getCode() {
		return code;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		// Writes the same field names back out, so parsing toString() with Gson gives an equal
		// object; a new Gson is built on each call.
		return new Gson().toJson(this);
	}
}
