/*
 * Fetches the text of a notification by tip id over the shared TcpServerRequest command
 * connection, on a ThreadHelper worker thread. The reply's ret and content go to the listener
 * passed in, or to the handle from setHandle when that listener is null.
 */
package com.welmenia.Request;

import android.util.Log;

import com.misanix.family.net.ThreadHelper;
import com.welmenia.listener.ICmdListener;
import com.welmenia.utility.GlobalValue;

import org.json.JSONObject;

/**
 * 消息通知请求：获取通知内容
 */
public class MessageControl {

	private static final String TAG = "MessageControl";
	private static final int MESSAGE_CONTENT = 6;	// 获取消息通知内容

	private ICmdListener handle;

	public void setHandle(ICmdListener handle) {
		this.handle = handle;
	}

	/**
	 * 结果 onRespResult(6, id, nRet, 内容文字)，失败时内容为null
	 * @param tipId 通知id
	 */
	public void getMessageContent(final String tipId, final ICmdListener iCmdListener) {
		ThreadHelper.getInstance().addThread(new Runnable() {
			@Override
			public void run() {
				int id = GlobalValue.getInstance().getCmdID();
				// It stays -200, with content null, when request returns null because there is no
				// connection or the wait timed out, or when building the command throws.
				int nRet = -200;
				String content = null;
				try {
					JSONObject cmd = new JSONObject();
					cmd.put("msgType", MESSAGE_CONTENT);
					cmd.put("id", id);
					cmd.put("tipId", tipId);
					JSONObject ret = TcpServerRequest.getInstance().request(cmd);
					if (ret != null) {
						nRet = ret.optInt("ret");
						content = ret.optString("content", null);
					}
				} catch (Exception e) {
					Log.e(TAG, "getMessageContent: " + e);
				}
				ICmdListener listener = iCmdListener != null ? iCmdListener : handle;
				if (listener != null) {
					listener.onRespResult(MESSAGE_CONTENT, id, nRet, content);
				}
			}
		});
	}
}
