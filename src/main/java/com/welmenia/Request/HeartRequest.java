/*
 * Keeps the command connection alive through one process-wide instance that sends a heartbeat
 * through TcpServerRequest every 30 seconds. startHeart stops any running timer first, so repeated
 * calls leave a single timer, and the first beat goes out one period after the start.
 */
package com.welmenia.Request;

import com.misanix.family.net.RequestCommond;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 命令连接的心跳（单例），问候成功后开始，退出或断开时停止
 */
public class HeartRequest {

	private static final int HEART = 2;			// 心跳命令
	private static final int REALM = 1;			// SDK域
	private static final long PERIOD = 30000;	// 心跳间隔毫秒

	private static HeartRequest instance = null;
	private Timer timer;

	public static synchronized HeartRequest getInstance() {
		if (instance == null) {
			instance = new HeartRequest();
		}
		return instance;
	}

	public synchronized void startHeart() {
		stopHeart();
		// A daemon timer thread does not by itself keep the JVM running.
		timer = new Timer("HeartRequest", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TcpServerRequest.getInstance().send(RequestCommond.heart(HEART, REALM));
			}
		}, PERIOD, PERIOD);
	}

	public synchronized void stopHeart() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
