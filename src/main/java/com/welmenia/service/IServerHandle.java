package com.welmenia.service;

/**
 * 业务层接收连接事件：数据发出、数据到达。
 */
public interface IServerHandle {
	/** 数据发送成功 **/
	void sendDataSuccess(Object objData);

	/** 收到服务器数据 **/
	void backData(Object objData);
}
