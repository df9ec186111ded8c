package com.misanix.family.bean;

/**
 * 手机里的一个视频（MediaStore 的一行）：_ID、文件路径 DATA、大小 SIZE（字节）、DISPLAY_NAME，是否选中。
 */
public class Videos {
	private String id;
	private String data;
	private String size;
	private String displayName;
	private boolean isSelect;

	public Videos(String id, String data, String size, String displayName, boolean isSelect) {
		this.id = id;
		this.data = data;
		this.size = size;
		this.displayName = displayName;
		this.isSelect = isSelect;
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
