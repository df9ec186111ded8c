/*
 * Wraps an AudioTrack in streaming mode for PCM audio. The constructor only stores the format.
 * init builds the track and starts playback, playAudioTrack writes samples, and release frees the
 * track. Writes made before init or after release are ignored.
 */
package com.welmenia.manager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放解码出的PCM音频
 */
public class MyAudioTrack {

	private int mFrequency;		// 采样率
	private int mChannel;		// 声道数
	private int mSampBit;		// 采样位数
	private AudioTrack mAudioTrack;

	public MyAudioTrack(int sampleRate, int channel, int sampleBit) {
		mFrequency = sampleRate;
		mChannel = channel;
		mSampBit = sampleBit;
	}

	/**
	 * 初始化并开始播放
	 */
	@SuppressWarnings("deprecation")
	public void init() {
		// Only 2 means stereo and only 8 means 8-bit. Any other channel count plays as mono, and
		// any other sample size plays as 16-bit.
		int channelConfig = mChannel == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int format = mSampBit == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int minBufSize = AudioTrack.getMinBufferSize(mFrequency, channelConfig, format);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency, channelConfig, format,
				minBufSize * 2, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		if (data == null || length == 0 || mAudioTrack == null) {
			return;
		}
		mAudioTrack.write(data, offset, length);
	}

	/**
	 * 停止播放并释放
	 */
	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
