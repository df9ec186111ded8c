/*
 * Connects to a relay server on a ThreadHelper worker thread, sends PLAY for the camera, and
 * routes incoming packets. Media packets become VideoData and go into the DataQueue for the
 * decoder. A JSON reply to PLAY reports success through the handle or becomes a failure. bStop
 * marks the session as ended, whether by stopRecv or by the first failure. A failure raised while
 * no listener is set waits in nFailed until setListener hands it over.
 */
package com.welmenia.Request;

import android.util.Log;

import com.misanix.family.net.ThreadHelper;
import com.welmenia.listener.ICmdListener;
import com.welmenia.listener.VideoPlayListener;
import com.welmenia.pojo.ProtocolData;
import com.welmenia.pojo.VideoData;
import com.welmenia.service.VideoMinaClient;
import com.welmenia.service.VideoMinaIConnect;
import com.welmenia.utility.DataQueue;
import com.welmenia.utility.GlobalValue;
import com.welmenia.utility.Utility;
import com.welmenia.vo.CameraParam;

import org.apache.mina.core.session.IdleStatus;
import org.json.JSONObject;

/**
 * 媒体连接：连接中转服务器，请求播放摄像头，把收到的媒体数据放进队列。
 * 包类型 0x01 为带帧头的视频帧（VideoData.initVideoData），0x02 为参数或数据（VideoData.initNewData），
 * 其他为命令回复（JSON）。
 */
public class VideoRequest implements VideoMinaIConnect {

	private static final String TAG = "VideoRequest";
	private static final int PLAY = 10;		// 请求播放，回复带结果码
	private static final int STOP = 11;		// 停止播放

	private DataQueue dataQueue;
	private volatile VideoPlayListener listener;
	private ICmdListener handle;
	private VideoMinaClient client;
	private String cameraId;
	private volatile boolean bStop = false;
	private int nFailed = 0;		// 还没交给监听的失败码

	public VideoRequest(DataQueue dataQueue, VideoPlayListener listener) {
		this.dataQueue = dataQueue;
		this.listener = listener;
	}

	/**
	 * 播放方可以在开始接收之后才设置监听，之前的失败这时交给它
	 */
	public void setListener(VideoPlayListener listener) {
		this.listener = listener;
		report();
	}

	public void setHandle(ICmdListener handle) {
		this.handle = handle;
	}

	/**
	 * 在后台连接并请求播放，失败时 OnPlayFailed(结果码, 提示)
	 */
	public void startRecvData(final String ip, final int port, final String cameraId) {
		this.cameraId = cameraId;
		ThreadHelper.getInstance().addThread(new Runnable() {
			@Override
			public void run() {
				VideoMinaClient c = new VideoMinaClient((byte) 0x01, (byte) 0);
				c.setConnectHandle(VideoRequest.this);
				// The client is stored before the blocking connect, so a stopRecv made during the
				// connect can still close it.
				client = c;
				if (!c.connect(ip, port)) {
					c.close(true);
					// A failed connect is reported as -2, the same code NodeRequest documents for
					// failing to reach the media server.
					playFailed(-2);
					return;
				}
				// If stopRecv ran while connect was blocking, the session ends here and PLAY is
				// never sent.
				if (bStop) {
					c.close(true);
					return;
				}
				c.write(command(PLAY));
			}
		});
	}

	public void stopRecv() {
		bStop = true;
		VideoMinaClient c = client;
		if (c != null) {
			if (c.isConnected()) {
				c.write(command(STOP));
			}
			c.close(true);
			client = null;
		}
	}

	private byte[] command(int msgType) {
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("msgType", msgType);
			cmd.put("id", GlobalValue.getInstance().getCmdID());
			cmd.put("cameraId", cameraId);
			return cmd.toString().getBytes("GB2312");
		} catch (Exception e) {
			return null;
		}
	}

	private void playFailed(int nRet) {
		// Only the first failure counts. For example, a PLAY reply with ret -5 followed by the
		// session closing reports only -5, because bStop is already true when sessionClosed calls
		// in with -1.
		if (!bStop) {
			bStop = true;
			nFailed = nRet;
			report();
		}
	}

	private synchronized void report() {
		// nFailed is reset to 0 once delivered, so a code reaches a listener at most once, whether
		// it comes through playFailed or through setListener.
		if (nFailed != 0 && listener != null) {
			listener.OnPlayFailed(nFailed, Utility.getErrorTips(nFailed));
			nFailed = 0;
		}
	}

	@Override
	public void sessionOpened(VideoMinaClient client) {
	}

	@Override
	public void messageReceived(VideoMinaClient client, Object message) {
		ProtocolData data = (ProtocolData) message;
		try {
			switch (data.getnType()) {
			case 0x01:
				dataQueue.add(VideoData.initVideoData(data.getBuf()));
				break;
			case 0x02:
				dataQueue.add(VideoData.initNewData(data.getBuf()));
				break;
			default:
				JSONObject json = new JSONObject(new String(data.getBuf(), "GB2312"));
				// Replies to any other message type, such as STOP, are ignored here.
				if (json.optInt("msgType") != PLAY) {
					break;
				}
				int nRet = json.optInt("ret");
				if (nRet != 1) {
					playFailed(nRet);
					break;
				}
				if (handle != null) {
					handle.onRespResult(PLAY, json.optInt("id"), nRet, new CameraParam());
				}
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "messageReceived: " + e);
		}
	}

	@Override
	public void messageSent(VideoMinaClient client, Object message) {
	}

	/**
	 * 服务器断开（不是自己停止的）时为播放失败
	 */
	@Override
	public void sessionClosed(VideoMinaClient client) {
		// This also runs after stopRecv closes the client, but by then bStop is true, so nothing
		// is reported.
		playFailed(-1);
	}

	@Override
	public void sessionIdle(VideoMinaClient client, IdleStatus status) {
	}
}
