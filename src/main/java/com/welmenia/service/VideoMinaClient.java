/*
 * Opens one TCP connection through an Apache MINA NioSocketConnector and exchanges packets over
 * it. The constructor installs a logging filter and a codec built by VideoMinaCodecFactory from
 * the given type and encrypt values, then registers this object as the handler. connect blocks
 * until the connect future completes or 6 seconds pass, and keeps the session for write. MINA's
 * I/O threads call the session callbacks, which pass each event on to connectHandle, while close
 * ends the session and can dispose the connector.
 */
package com.welmenia.service;

import android.util.Log;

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

/**
 * MINA handler that forwards every session event to connectHandle. setConnectHandle must be called
 * before connect, because the callbacks dereference it without a null check.
 */
public class VideoMinaClient extends IoHandlerAdapter 
{

	private final static String TAG = "VideoMinaClient";
	private NioSocketConnector connector = null;	// 连接对象
	private InetSocketAddress socketAddress = null;			// 服务端地址
	private IoSession session_ = null;		
	private boolean bConnect = false;
	private VideoMinaIConnect connectHandle;
	/**
	 * Read only in the constructor, so calling setIdleTime after construction leaves the
	 * connector's idle setting unchanged; a value of 0 turns idle events off.
	 */
	private int idleTime = 60;					// Mina读写空闲时间,单位秒

	public VideoMinaClient(byte type, byte encrypt) 
	{
		connector = new NioSocketConnector();

		connector.getFilterChain().addLast("logger", new LoggingFilter());// 添加连接日志过滤器
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new VideoMinaCodecFactory(type, encrypt)));// 设置编码过滤器
		connector.setConnectTimeoutMillis(5000);// 设置连接超时检查时间
		connector.getSessionConfig().setReuseAddress(true);
		
		if(idleTime != 0)// 为0不检测
		{
			connector.getSessionConfig().setIdleTime( IdleStatus.BOTH_IDLE, idleTime);
		}
		connector.setHandler(this);// 设置数据处理器
	}

	/**
	 * 异步连接（阻塞）
	 */
	public boolean connect(String hostName, int port)
	{
		socketAddress = new InetSocketAddress(hostName, port);
		
		ConnectFuture cf = connector.connect(socketAddress);
		final CountDownLatch finish = new CountDownLatch(1);// 设置计数器为1

		cf.addListener(new IoFutureListener()
		{
			//连接操作完成执行此方法
			public void operationComplete(IoFuture ioFuture)
			{
				try
				{
					if(ioFuture.isDone())
					{
						// If the attempt failed, MINA's getSession throws, the catch swallows it,
						// and bConnect stays false.
						session_ = ioFuture.getSession();
						bConnect = true;
					}
				}catch(Exception e1)
				{
					// 连接失败
				}finally
				{
					finish.countDown();// 计数器减1
				}
			}
		});
		try
		{
			// The 6-second wait outlasts the connector's 5-second timeout, so a failed or
			// timed-out attempt normally completes the future and releases the latch first.
			finish.await(6000, TimeUnit.MILLISECONDS);// 当前线程等待;直到latch的值为0或经过指定时间
		} catch (InterruptedException e)
		{

		}
		Log.d(TAG, "IP:" + hostName + "端口:" + port + "连接");
		// bConnect is false here after a failed attempt or when the wait ran out; getException is
		// non-null only in the first case.
		if(!bConnect)
		{
			Throwable except = cf.getException();
			if(except != null)
			{
				Log.e(TAG, "IP:" + hostName + "端口:" + port + "连接失败原因:" + except.toString());
			}
		}
		return bConnect;
	}

	/**
	 * 发送信息
	 * 
	 * @param msg
	 */
	public void write(byte[] msg) 
	{
		if ((session_ != null) && msg != null)
		{
			// Logs the payload, decoded with the platform charset, before handing it to the
			// session.
			Log.e(TAG, "消息" + new String(msg));
			session_.write(msg);
		}
	}
	
	public void write(Object objectMsg) 
	{
		if ((session_ != null) && objectMsg != null)
		{
			session_.write(objectMsg);
		}
		else
		{
			System.out.println("网络未连接上,无法发送数据");
		}
	}
	
	/**
	 * 
	 * @param destroyConnect 连接销毁标志
	 */
	public void close(boolean destroyConnect) 
	{
		// Cleared first so that isConnected reports false as soon as closing starts.
		bConnect = false;
		// The connect thread and a stop may close at once: each closes what it read.
		IoSession closing = session_;
		if (closing != null) 
		{
			// close(true) closes at once, without waiting for queued writes to flush.
			closing.close(true);
			session_ = null;
		}
		
		NioSocketConnector disposing = connector;
		if(destroyConnect && disposing != null)
		{
			Log.e(TAG, "连接销毁");
			// Once the connector is disposed and nulled, this instance cannot connect again.
			connector = null;
			disposing.dispose();
		}
	}
	
	public void setConnectHandle(VideoMinaIConnect connect)
	{
		this.connectHandle = connect;
	}

	public int getIdleTime() {
		return idleTime;
	}
	
	public void setIdleTime(int idle) {
		this.idleTime = idle;
	}
	
	public boolean isConnected() {
		return bConnect;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		SocketSessionConfig cfg = (SocketSessionConfig)session.getConfig();
		// A linger time of 0 makes closing the socket reset the connection instead of waiting for
		// unsent data.
		cfg.setSoLinger(0);
		super.sessionCreated(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		Log.i(TAG, message.toString());
		connectHandle.messageReceived(this, message);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		connectHandle.messageSent(this, message);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Log.i(TAG, "sessionClosed");
		connectHandle.sessionClosed(this);
		// The flag is cleared after the callback, so connectHandle.sessionClosed still sees
		// isConnected() as true.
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
