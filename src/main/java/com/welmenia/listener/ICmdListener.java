package com.welmenia.listener;

/**
 * 请求回调
 *
 */
public interface ICmdListener {
	
	/**
	 * 
	 * @param nType 请求类型
	 * @param nCmdId 请求id
	 * @param nRet 是否成功，1，成功
	 * @param object 返回结果
	 */
	public void onRespResult(int nType, int nCmdId, int nRet, Object object);

}
