/*
 * Plays one audio file at a time through a single static MediaPlayer. Each playSound resets the
 * player, which stops any current playback, before loading the new file. resume only restarts a
 * player that pause stopped. release frees the player, so the next playSound builds a new one.
 */
package com.welmenia.coder;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音播放：全局一个 MediaPlayer，新的播放会停掉正在播的
 */
public class MediaManager {

	private static MediaPlayer mPlayer;
	private static boolean isPause;

	public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mPlayer.reset();
					return false;
				}
			});
		} else {
			mPlayer.reset();
		}
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(onCompletionListener);
			mPlayer.setDataSource(filePath);
			// prepare loads the file synchronously, blocking the calling thread.
			mPlayer.prepare();
			mPlayer.start();
			isPause = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			isPause = true;
		}
	}

	public static void resume() {
		if (mPlayer != null && isPause) {
			mPlayer.start();
			isPause = false;
		}
	}

	public static void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		isPause = false;
	}
}
