package com.welmenia.listener;

/**
 * 播放回调
 *
 */
public interface VideoPlayListener {

	/**
	 * 播放失败
	 * @param errorCode 3 参数错误; 5 不在播放时间段; 其他为请求结果码
	 * @param error 提示
	 */
	public void OnPlayFailed(int errorCode, String error);

	/**
	 * 播放成功（第一帧显示）
	 */
	public void onSuccess(String data);

	public void onComplete();
}
