package com.misanix.family.net;

/**
 * Receives raw server payloads; type is 2 or 5 as listed below.
 */
public interface BackData {
	/**
	 * 
	 * @param objData 返回的数据
	 * @param type 单人聊天-2 聊天消息-5
	 */
	void Chat_backData(Object objData,int type);
}
