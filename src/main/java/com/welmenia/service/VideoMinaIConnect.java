/*
 * Callback contract through which a VideoMinaClient reports its session opening, closing and
 * idling and each message received or sent; every method receives the client concerned.
 */
package com.welmenia.service;

import org.apache.mina.core.session.IdleStatus;

/**
 * VideoMinaClient 的连接事件回调
 *
 */
public interface VideoMinaIConnect {

	public void sessionOpened(VideoMinaClient client);

	public void messageReceived(VideoMinaClient client, Object message);

	public void messageSent(VideoMinaClient client, Object message);

	public void sessionClosed(VideoMinaClient client);

	public void sessionIdle(VideoMinaClient client, IdleStatus status);
}
