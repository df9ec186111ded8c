package com.misanix.family.net;

import com.misanix.family.model.MyMinaClients;

import org.apache.mina.core.session.IdleStatus;

/**
 * 连接事件接口
 */
public interface MinaIConnects {
	/** 数据发送事件 **/
	void messageSent(MyMinaClients connect, Object message);

	/** 数据接收事件 **/
	void messageReceived(MyMinaClients connect, Object message);

	/** 连接会话创建事件 **/
	void sessionOpened(MyMinaClients connect);

	/** 连接空闲事件 **/
	void sessionIdle(MyMinaClients connect, IdleStatus idleStatus);

	/** 连接关闭事件 **/
	void sessionClosed(MyMinaClients connect);
}
