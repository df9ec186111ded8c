/*
 * Unbounded first-in-first-out hand-off of VideoData between threads. add ignores null items. take
 * waits up to the given milliseconds and returns null on timeout or interruption.
 */
package com.welmenia.utility;

import com.welmenia.pojo.VideoData;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 接收线程与解码线程之间的媒体数据队列（线程安全，先进先出）
 */
public class DataQueue {

	private LinkedBlockingQueue<VideoData> queue = new LinkedBlockingQueue<VideoData>();

	public void add(VideoData data) {
		if (data != null) {
			queue.offer(data);
		}
	}

	/**
	 * 取出一个数据，最多等待timeout毫秒，没有则返回null
	 */
	public VideoData take(long timeout) {
		try {
			return queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public void clear() {
		queue.clear();
	}
}
