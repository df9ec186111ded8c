/*
 * Owns one MyMinaClients connection and passes its events to an IServerHandle. The constructor
 * registers this object as the client's event handler, so sent and received messages reach
 * sendDataSuccess and backData. A closed session triggers close(false). Both send overloads
 * silently drop the message while the client reports it is not connected.
 */
package com.misanix.family.net;

import android.content.Context;

import com.misanix.family.model.MyMinaClients;
import com.welmenia.service.IServerHandle;

import org.apache.mina.core.session.IdleStatus;

/**
 * TCP连接服务，将连接事件转交给业务处理
 */
public class TcpServices implements MinaIConnects {
	private MyMinaClients mMinaClients = new MyMinaClients();
	private IServerHandle mMyBusiness;

	public TcpServices(IServerHandle myBusiness) {
		mMinaClients.setConnectHandle(this);
		mMyBusiness = myBusiness;
	}

	public boolean connect2Server(String dstAddress, int dstPort) {
		return mMinaClients.connect(dstAddress, dstPort);
	}

	public void send(byte[] msg) {
		if (mMinaClients.isConnected()) {
			mMinaClients.write(msg);
		}
	}
    public void send(Object objectMsg){
        if(mMinaClients.isConnected()){
            mMinaClients.write(objectMsg);
        }
    }
	public void close(boolean bFlag) {
		mMinaClients.close(bFlag);
	}
	
	public void context(Context context){
        if(mMinaClients!=null){
            mMinaClients.SetContext(context);
        }
    }

    public boolean isConnected(){
        return mMinaClients.isConnected();
    }

    public void setConnected(boolean connect){
        if (mMinaClients!=null) {
            mMinaClients.SetConnected(connect);
        }
    }

    /** 数据发送事件 **/
	@Override
	public void messageSent(MyMinaClients connect, Object msg) {
		try {
			// Exceptions from sendDataSuccess are caught and printed here, so they never reach the
			// client that raised the event.
			mMyBusiness.sendDataSuccess(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 数据接收事件 **/
	@Override
	public void messageReceived(MyMinaClients connect, Object msg) {
		// Unlike messageSent, exceptions from backData are not caught here.
		mMyBusiness.backData(msg);
	}

	/** 连接会话创建事件 **/
	@Override
	public void sessionOpened(MyMinaClients connect) {
	}

	/** 连接空闲事件 **/
	@Override
	public void sessionIdle(MyMinaClients connect, IdleStatus idleStatus) {
	}

	/** 连接关闭事件 **/
	@Override
	public void sessionClosed(MyMinaClients connect) {
		close(false);
	}

}
