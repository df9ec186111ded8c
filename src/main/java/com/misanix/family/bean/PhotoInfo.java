/*
 * Upload reply from the image server: ret tells success, and info.md5 is the key appended to the
 * image base address.
 */
package com.misanix.family.bean;

/**
 * 图片服务器上传回执 {ret, info:{md5}}；图片地址 = uploading_icon + md5。
 */
public class PhotoInfo {
	private boolean ret;
	private Info info;

	public boolean isRet() {
		return ret;
	}

	public Info getInfo() {
		return info;
	}

	public static class Info {
		private String md5;

		public String getMd5() {
			return md5;
		}
	}
}
