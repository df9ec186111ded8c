/*
 * Asks the master servers, in the order of DDWXUrl.http_path, for the logic server address by HTTP
 * POST with a JSON body, on a ThreadHelper worker thread. The first reply whose ret is 1 fills the
 * ServerInfo and ends the loop. An address that throws is logged and the next one is tried. The
 * handle from setHandle gets a single result once the loop ends.
 */
package com.welmenia.Request;

import android.util.Log;

import com.misanix.family.net.ThreadHelper;
import com.misanix.family.utils.DDWXUrl;
import com.welmenia.listener.ICmdListener;
import com.welmenia.pojo.ServerInfo;
import com.welmenia.utility.GlobalValue;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 登录主服务器，取得逻辑服务器的地址。依次试 DDWXUrl.http_path 的地址，第一个应答的为准。
 */
public class LoginRequest {

	private static final String TAG = "LoginRequest";
	private static final int LOGIN = 100;	// 登录主服务器

	private ICmdListener handle;

	public void setHandle(ICmdListener handle) {
		this.handle = handle;
	}

	/**
	 * 结果 onRespResult(100, id, nRet, ServerInfo)，都失败时 ServerInfo 的IP为null
	 */
	public void doLoginMaster() {
		ThreadHelper.getInstance().addThread(new Runnable() {
			@Override
			public void run() {
				// The same command id is sent to every address tried.
				int id = GlobalValue.getInstance().getCmdID();
				// It stays -200 only if no reply was parsed. Otherwise it holds the ret of the
				// last reply read, so if every server answers with a code other than 1, that code
				// is reported with a null IP.
				int nRet = -200;
				ServerInfo info = new ServerInfo();
				for (String path : DDWXUrl.http_path) {
					try {
						JSONObject cmd = new JSONObject();
						cmd.put("msgType", LOGIN);
						cmd.put("id", id);
						JSONObject ret = new JSONObject(post(path, cmd.toString()));
						nRet = ret.optInt("ret");
						if (nRet == 1) {
							info.setStrIP(ret.optString("strIP", null));
							info.setnPort(ret.optInt("nPort"));
							break;
						}
					} catch (Exception e) {
						Log.e(TAG, path + ": " + e);
					}
				}
				if (handle != null) {
					handle.onRespResult(LOGIN, id, nRet, info);
				}
			}
		});
	}

	private static String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		try {
			// Each address gets up to 5 seconds to connect and 5 seconds for each read, so an
			// unresponsive address delays the next attempt by up to these limits.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
