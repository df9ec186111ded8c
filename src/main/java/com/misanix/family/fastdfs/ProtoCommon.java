/*
 * Builds the FastDFS anti-leech token for a file name and a timestamp as a lowercase hex MD5 of
 * the joined text.
 */
package com.misanix.family.fastdfs;

import com.misanix.family.utils.DDWXUrl;

import java.security.MessageDigest;

/**
 * FastDFS 防盗链 token：md5(文件名 + 密钥 + 时间戳秒)，十六进制小写。
 */
public class ProtoCommon {

	public static String getToken(String remote_filename, int ts) throws Exception {
		String source = remote_filename + DDWXUrl.secret_key + ts;
		// ISO8859-1 maps each char below 256 to one byte; any other character becomes '?' before
		// hashing.
		byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("ISO8859-1"));
		StringBuilder token = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff keeps negative bytes positive, e.g. byte -1 gives "ff", so the
			// token is always 32 hex characters.
			token.append(String.format("%02x", b & 0xff));
		}
		return token.toString();
	}
}
