package com.welmenia.utility;

/**
 * 工具方法
 */
public class Utility {

	/**
	 * 结果码对应的提示: -200 操作超时 ; -2 连接媒体服务器失败 ; -5 摄像头不在线 ; 其他 媒体播放失败
	 */
	public static String getErrorTips(int nRet) {
		switch (nRet) {
		case -2:
			return "连接媒体服务器失败";
		case -5:
			return "摄像头不在线";
		case -200:
			return "操作超时";
		default:
			return "媒体播放失败";
		}
	}

	/**
	 * 从buf的pos处读len个字节为无符号整数
	 * @param littleEndian true 小端(低字节在前), false 大端
	 */
	public static long bytesToLong(byte[] buf, int pos, int len, boolean littleEndian) {
		long lRet = 0;
		for (int i = 0; i < len; i++) {
			long b = buf[pos + (littleEndian ? i : len - 1 - i)] & 0xFF;
			lRet |= b << (8 * i);
		}
		return lRet;
	}
}
