package com.welmenia.listener;

import com.welmenia.manager.CameraInfo;

/**
 * SDK结果回调
 *
 */
public interface CmdHandleListener {

	/**
	 * 摄像头信息返回
	 * @param res 1 成功; -2 连接媒体服务器失败; -5 摄像头不在线; -200 操作超时; 其他 媒体播放失败
	 * @param info 成功时的中转服务器信息，失败时为null
	 * @param error 失败提示
	 */
	public void onCameraInfoRet(int res, CameraInfo info, String error);
}
