/*
 * Callback that hands a CameraParam to its receiver.
 */
package com.welmenia.listener;

import com.welmenia.vo.CameraParam;

/**
 * 摄像头参数回调
 *
 */
public interface GetParamInterface {

	public void onParam(CameraParam param);
}
