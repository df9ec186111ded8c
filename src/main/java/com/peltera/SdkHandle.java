package com.peltera;

/**
 * 解码数据回调
 */
public interface SdkHandle {

	/**
	 * 视频帧，szData 为 RGB_565 像素
	 */
	public void videoDataCallback(byte[] szData, int nLen, long lTime, int nWidth, int nHeight, String sMalv);

	/**
	 * 音频 PCM 数据
	 */
	public void audioDataCallback(byte[] szData, int nLen, int sampleRate, int channel, int bitSample);
}
