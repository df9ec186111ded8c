/*
 * Holds the single command connection to the logic server and matches replies to requests by id.
 * connect opens a MINA client, sends the greeting, stores the server's public key and starts
 * HeartRequest. request writes a GB2312 JSON command and blocks until messageReceived offers a
 * reply with the same id, or until the timeout ends. close stops the heartbeat before closing the
 * client.
 */
package com.welmenia.Request;

import android.util.Base64;
import android.util.Log;

import com.welmenia.pojo.ProtocolData;
import com.welmenia.service.VideoMinaClient;
import com.welmenia.service.VideoMinaIConnect;
import com.welmenia.utility.GlobalValue;

import org.apache.mina.core.session.IdleStatus;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 与SDK逻辑服务器的命令连接（单例）。连接后先问候（交换公钥），再开始心跳；
 * 命令为JSON {"msgType":类型,"id":序号,...}，回复带回同一个id。
 */
public class TcpServerRequest implements VideoMinaIConnect {

	private static final String TAG = "TcpServerRequest";
	private static final int GREETING = 1;			// 问候
	public static final long TIMEOUT = 10000;		// 等待回复的毫秒数

	private static TcpServerRequest instance = null;
	private VideoMinaClient client;
	/**
	 * Maps each command id to the queue its caller is waiting on. A reply whose id has no entry,
	 * because it came late or was never asked for, is dropped.
	 */
	private ConcurrentHashMap<Integer, LinkedBlockingQueue<JSONObject>> waiting = new ConcurrentHashMap<Integer, LinkedBlockingQueue<JSONObject>>();

	public static synchronized TcpServerRequest getInstance() {
		if (instance == null) {
			instance = new TcpServerRequest();
		}
		return instance;
	}

	private TcpServerRequest() {
	}

	/**
	 * 连接服务器并问候（阻塞）
	 */
	public boolean connect(String ip, int port) {
		// Any earlier client and heartbeat are torn down first, so connect can be called again to
		// reconnect.
		close(true);
		client = new VideoMinaClient((byte) 0, (byte) 0);
		client.setConnectHandle(this);
		if (!client.connect(ip, port)) {
			return false;
		}
		try {
			GlobalValue global = GlobalValue.getInstance();
			global.setGreetingOK(false);
			JSONObject cmd = new JSONObject();
			cmd.put("msgType", GREETING);
			cmd.put("id", global.getCmdID());
			if (global.isEncode()) {
				// 加密时生成自己的密钥：公钥发给服务器，私钥解密服务器的回复
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				KeyPair keyPair = generator.generateKeyPair();
				global.setPrivateKey(Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
				cmd.put("publicKey", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
			}
			JSONObject ret = request(cmd);
			if (ret == null || ret.optInt("ret") != 1) {
				close(true);
				return false;
			}
			global.setPublicKey(ret.optString("publicKey", null));
			global.setGreetingOK(true);
			HeartRequest.getInstance().startHeart();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "greeting: " + e);
			close(true);
			return false;
		}
	}

	/**
	 * 发送命令并等待同id的回复，超时或未连接返回null
	 */
	public JSONObject request(JSONObject cmd) {
		// The field is read once into a local, so a concurrent close that nulls it cannot swap the
		// client partway through the call.
		VideoMinaClient c = client;
		if (c == null || !c.isConnected()) {
			return null;
		}
		int id = cmd.optInt("id");
		LinkedBlockingQueue<JSONObject> reply = new LinkedBlockingQueue<JSONObject>();
		// The queue is registered before the write, so a reply that arrives quickly still finds an
		// entry waiting for it.
		waiting.put(id, reply);
		try {
			c.write(cmd.toString().getBytes("GB2312"));
			// Waits up to 10000 ms and returns null if no matching reply arrived. The finally
			// block removes the entry either way.
			return reply.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return null;
		} finally {
			waiting.remove(id);
		}
	}

	/**
	 * 发送命令，不等回复
	 */
	public void send(byte[] cmd) {
		if (client != null) {
			client.write(cmd);
		}
	}

	/**
	 * @param destroy 是否销毁连接
	 */
	public void close(boolean destroy) {
		HeartRequest.getInstance().stopHeart();
		if (client != null) {
			client.close(destroy);
			if (destroy) {
				client = null;
			}
		}
	}

	@Override
	public void sessionOpened(VideoMinaClient client) {
	}

	@Override
	public void messageReceived(VideoMinaClient client, Object message) {
		try {
			ProtocolData data = (ProtocolData) message;
			// Replies are decoded as GB2312, the same charset request uses when writing.
			JSONObject json = new JSONObject(new String(data.getBuf(), "GB2312"));
			LinkedBlockingQueue<JSONObject> reply = waiting.get(json.optInt("id"));
			if (reply != null) {
				reply.offer(json);
			}
		} catch (Exception e) {
			Log.e(TAG, "messageReceived: " + e);
		}
	}

	@Override
	public void messageSent(VideoMinaClient client, Object message) {
	}

	@Override
	public void sessionClosed(VideoMinaClient client) {
	}

	@Override
	public void sessionIdle(VideoMinaClient client, IdleStatus status) {
	}
}
