/*
 * Asks the logic server for one camera's relay server, over the shared TcpServerRequest connection
 * and on a ThreadHelper worker thread. A ret of 1 yields a CameraInfo holding the relay IP and
 * port. Any other ret, or no reply at all, yields null info, and the handle from setHandle
 * receives the result.
 */
package com.welmenia.Request;

import android.util.Log;

import com.misanix.family.net.ThreadHelper;
import com.welmenia.listener.ICmdListener;
import com.welmenia.manager.CameraInfo;
import com.welmenia.utility.GlobalValue;

import org.json.JSONObject;

/**
 * 摄像头节点请求：向逻辑服务器查询摄像头的中转（媒体）服务器
 */
public class NodeRequest {

	private static final String TAG = "NodeRequest";
	private static final int MEDIA_SERVER = 5;	// 获取中转服务器

	private ICmdListener handle;

	public void setHandle(ICmdListener handle) {
		this.handle = handle;
	}

	/**
	 * 结果 onRespResult(5, id, nRet, CameraInfo)：1 成功; -2 连接媒体服务器失败; -5 摄像头不在线; -200 超时
	 */
	public void getMediaServer(final String cameraId) {
		ThreadHelper.getInstance().addThread(new Runnable() {
			@Override
			public void run() {
				int id = GlobalValue.getInstance().getCmdID();
				// It stays -200 when request returns null, which covers both no connection and the
				// 10000 ms wait running out.
				int nRet = -200;
				CameraInfo info = null;
				try {
					JSONObject cmd = new JSONObject();
					cmd.put("msgType", MEDIA_SERVER);
					cmd.put("id", id);
					cmd.put("cameraId", cameraId);
					JSONObject ret = TcpServerRequest.getInstance().request(cmd);
					if (ret != null) {
						nRet = ret.optInt("ret");
						if (nRet == 1) {
							info = new CameraInfo();
							info.setTranspondIP(ret.optString("transpondIP", null));
							info.setTranspondPort(ret.optInt("transpondPort"));
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getMediaServer: " + e);
				}
				if (handle != null) {
					handle.onRespResult(MEDIA_SERVER, id, nRet, info);
				}
			}
		});
	}
}
