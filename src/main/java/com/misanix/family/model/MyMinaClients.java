/*
 * Apache MINA TCP client that registers itself as the connector's IoHandler. The constructor
 * builds a filter chain of logging then codec, a 6-second connect timeout and an idle time.
 * connect blocks until the connect future completes or 6 seconds pass, then reports the shared
 * bConnect flag. The write methods send through the stored session. Every MINA callback is
 * forwarded to the MinaIConnects handler, so setConnectHandle must be called before a session
 * opens. bConnect is set by the connect listener and cleared by close, exceptionCaught and
 * sessionClosed.
 */
package com.misanix.family.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.misanix.family.net.MinaCodecFactorys;
import com.misanix.family.net.MinaIConnects;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MyMinaClients extends IoHandlerAdapter {

	// connector为client 就是mina的连接对话
	private NioSocketConnector connector = null;

	// 此类是SocketAddress子类适合于IP套接字。获取实例可以调用方法 new InetSocketAddress()
	private InetSocketAddress socketAddress = null;

	// 服务器的会话信息
	private IoSession session_ = null;

	private boolean bConnect = false;

	private static final String TAG = "MyMinaClients";

	/**
	 * Read only in the constructor, so a later setIdleTime does not change this connector.
	 */
	private int idleTime = 120;

	private MinaIConnects connectHandle;

	// 你得设计一个类来实现这个接口，来处理mina的响应
	public MyMinaClients() {
		// 创建一个socket连接
		connector = new NioSocketConnector();// 2. 显式创建工作者线程。
		connector.getFilterChain().addLast("logger", new LoggingFilter());
		connector.getFilterChain().addLast(
				"codec",
				new ProtocolCodecFilter(new MinaCodecFactorys()));// 4.为 IOBuffer 指定
																	// ProtocolCodecFilter
		connector.setConnectTimeoutMillis(6000);
		connector.getSessionConfig().setReuseAddress(true);
		// Zero skips the idle setting, and no sessionIdle events are configured.
		if (idleTime != 0) {
			connector.getSessionConfig()
					.setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
		}
		connector.setHandler(this);// 5. 设置 IoHandler 对象或者它的实例。
	}

	Context context;

	public boolean connect(String ip, int port) {
		socketAddress = new InetSocketAddress(ip, port);
		ConnectFuture future = connector.connect(socketAddress);// 6. 调用 connect() 方法。
		connector.getSessionConfig().setTcpNoDelay(true);
		connector.getSessionConfig().setSoLinger(10);
		// The listener releases this latch, and the wait is capped at 6000 ms, the same as the
		// connect timeout.
		final CountDownLatch finish = new CountDownLatch(1);
		future.addListener(new IoFutureListener() {
			@Override
			public void operationComplete(IoFuture ioFuture) {
				try {
					// On a failed connect, getSession throws, the empty catch swallows it and
					// bConnect stays false. finally still releases the latch.
					if (ioFuture.isDone()) {
						session_ = ioFuture.getSession(); // 7. 等候连接创建完成。
						bConnect = true;
					}
				} catch (Exception e) {
				} finally {
					finish.countDown();
				}
			}
		});
		try {
			// An interrupt or a timeout just falls through, and the result is whatever bConnect
			// holds.
			finish.await(6000, TimeUnit.MILLISECONDS); // 8. 连接创建完成后调用 IoFuture.getSession()
														// 方法获取 IoSession ，可能 IoSession
														// 还没有创建完成可能导致返回的会话为 null 。
		} catch (InterruptedException e) {
		}
		Log.e(TAG, "IP:" + ip + "端口:" + port + "连接");
		if (!bConnect) {
			// If the future holds no exception, e.g. still pending after the timeout, nothing is
			// shown or logged.
			Throwable except = future.getException();
			if (except != null) {
				if (except instanceof ConnectException) {
					// This needs a context set through SetContext beforehand. Shown from the main
					// thread, since the calling thread's Looper (if any) does not run.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "网络连接有问题，请检查网络", Toast.LENGTH_SHORT).show();
						}
					});
				}
				Log.e(TAG, "IP:" + ip + "端口:" + port + "连接失败原因:"
						+ except.toString());
			}
		}
		return bConnect;

	}

	/**
	 * 发送数据 通过session发送数据
	 */
	public void write(byte[] msg) {
		Log.i(TAG, "1");
		// A null session or message is dropped without notice.
		if (session_ != null && msg != null) {
			Log.i(TAG, "2");
			session_.write(msg);
		}
		Log.i(TAG, "3");
	}

	/**
	 * 通过session发送对象数据
	 */
	public void write(Object objectMsg) {
		if (session_ != null && objectMsg != null) {
			session_.write(objectMsg);
		} else {
			System.out.println("网络未连接上,无法发送数据");
		}
	}

	/**
	 * close(false) keeps the connector so connect can run again, while close(true) releases its
	 * threads and drops it.
	 */
	public void close(boolean bFlag) {
		Log.i(TAG, "close");
		bConnect = false;
		if (session_ != null) {
			Log.i(TAG, "session_");
			session_.close(true); // 关闭会话
			session_ = null;
		}

		if (bFlag && connector != null) {
			Log.i(TAG, "connector");
			connector.dispose(); // 释放所有后台线程
			connector = null;
		}
	}

	public void setConnectHandle(MinaIConnects connectHandle) {
		this.connectHandle = connectHandle;
	}

	public int getIdleTime() {
		return idleTime;
	}

	/**
	 * 设置连接的空闲时间
	 */
	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public boolean isConnected() {
		return bConnect;
	}

	public void SetContext(Context con) {
		context = con;
	}

	public void SetConnected(boolean connected) {
		bConnect = connected;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		((SocketSessionConfig) session.getConfig()).setSoLinger(10);

		super.sessionCreated(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		cause.printStackTrace();
		// Closing the session here also leads MINA to call sessionClosed, which notifies the
		// handler.
		session.close(true); // 关闭会话
		bConnect = false;
	}

	/**
	 * Like the other forwarding callbacks, this needs connectHandle to be set.
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// 处理接收的数据
		connectHandle.messageReceived(this, message);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		// 处理发送的数据
		connectHandle.messageSent(this, message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// 处理关闭
		connectHandle.sessionClosed(this);
		// The handler is notified before the flag drops, so during its sessionClosed call
		// isConnected still reports the earlier value.
		bConnect = false;
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		connectHandle.sessionIdle(this, status);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		connectHandle.sessionOpened(this);
	}

}
