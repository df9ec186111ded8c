/*
 * One video file found on the device, keeping only its path, its byte size as text and its display
 * name; VideoAdapter turns the size into megabytes and shows the name.
 */
package com.misanix.family.bean;

/**
 * 手机里的一个视频（MediaStore 的一行）：文件路径 DATA、大小 SIZE（字节）、DISPLAY_NAME（构造时的 _ID 与是否选中没有人读）。
 */
public class Videos {
	private String data;
	private String size;
	private String displayName;

	public Videos(String id, String data, String size, String displayName, boolean isSelect) {
		this.data = data;
		this.size = size;
		this.displayName = displayName;
	}

	public String getData() {
		return data;
	}

	public String getSize() {
		return size;
	}

	public String getDisplayName() {
		return displayName;
	}
}
