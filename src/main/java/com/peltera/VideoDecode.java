/*
 * Adapts the decoder's four-method listener to SdkHandle by forwarding decoded RGB_565 video
 * frames and PCM audio and dropping the video and audio parameter callbacks. Decoding reads from
 * the DataQueue passed in, so it must be the same queue the receiving side fills. startDecode,
 * stopDecode and nextVideoDecode hand straight through to the decoder.
 */
package com.peltera;

import com.welmenia.Request.VideodataDecode;
import com.welmenia.utility.DataQueue;

/**
 * 中转播放的解码：由 VideodataDecode 解码，结果交给 SdkHandle
 */
public class VideoDecode {

	private VideodataDecode videodataDecode;

	public VideoDecode(final SdkHandle sdkHandle, DataQueue dataQueue) {
		videodataDecode = new VideodataDecode(new VideodataDecode.VideodataDecodeListener() {

			@Override
			public void onVideoDataBack(byte[] pData, int nLen, long timestamp, int iWidth, int iHeight, String sMalv) {
				sdkHandle.videoDataCallback(pData, nLen, timestamp, iWidth, iHeight, sMalv);
			}

			@Override
			public void onVideoParamsBack(int dataFormat, int frameRate, int width, int height, long timestamp) {
			}

			@Override
			public void onAudioParamsBack(int dataFormat, int channel, int sampleRate, int bitRate, long timestamp) {
			}

			@Override
			public void onAudioDataBack(byte[] audioData, int channel, int sampleRate, int sampleBit, long timestamp) {
				// The PCM length is taken from the array because the decoder callback carries
				// none, and SdkHandle takes sampleRate before channel, the reverse of the
				// callback's order.
				sdkHandle.audioDataCallback(audioData, audioData.length, sampleRate, channel, sampleBit);
			}
		}, dataQueue);
	}

	public void startDecode() {
		videodataDecode.startDecode();
	}

	public void stopDecode() {
		videodataDecode.stopDecode();
	}

	public void nextVideoDecode() {
		videodataDecode.nextVideoDecode();
	}
}
