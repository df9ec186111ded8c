/*
 * Keeps one shared manager that passes message-content and media-server requests to its request
 * objects. It sends type-5 results from its inner ICmdListener to the CmdHandleListener that is
 * currently active. Handle listeners are kept in a static list, and the most recently registered
 * one still present is the active one. userLogout stops the heartbeat, closes the TCP connection,
 * clears the global values and drops the instance, so the next getInstance call builds a new one.
 * The static listener list survives logout.
 */
package com.welmenia.manager;

import com.welmenia.Request.HeartRequest;
import com.welmenia.Request.MessageControl;
import com.welmenia.Request.NodeRequest;
import com.welmenia.Request.TcpServerRequest;
import com.welmenia.listener.CmdHandleListener;
import com.welmenia.listener.ICmdListener;
import com.welmenia.utility.GlobalValue;
import com.welmenia.utility.Utility;

import java.util.LinkedList;

/**
 * 宜属SDK接口 用户相关接口
 * 
 */
public class DDYSDKManager {
	
	protected static final String TAG = "DDYSDKManager";

	/**
	 * Built lazily by getInstance and set back to null by userLogout.
	 */
	private static DDYSDKManager instance = null;
	
	private NodeRequest nodeRequest = new NodeRequest();
	private MessageControl messageControl = new MessageControl();
	
	/**
	 * Static, so it is shared by every instance and is not emptied by userLogout.
	 */
	private static LinkedList<CmdHandleListener> listeners = new LinkedList<CmdHandleListener>();
	private CmdHandleListener cmdHandleListener;

	/**
     * 单例模式
     *
     * @return
     */
    public static DDYSDKManager getInstance() {
        if(instance == null) {
            synchronized (DDYSDKManager.class) {
                if (instance == null) {
                    instance = new DDYSDKManager();
                }
            }
        }
        return instance;
    }
	private DDYSDKManager() {
    }
	/**
	 * 获取回调对象
	 * @param cmdHandleListener
	 */
	public void registerHandleListener(CmdHandleListener cmdHandleListener) {
		// Only the most recent registrant receives results; earlier ones stay in the list and
		// receive them again once the later ones are removed.
		this.cmdHandleListener = cmdHandleListener;
		listeners.addLast(cmdHandleListener);
	}
	/**
	 * 移除回调对象
	 * @param cmdHandleListener
	 */
	public void unregisterHandleListener(CmdHandleListener cmdHandleListener) {
		listeners.remove(cmdHandleListener);
		// Falls back to the newest remaining entry. If A then B were registered, removing B makes
		// A active again; removing A leaves B active.
		this.cmdHandleListener = listeners.isEmpty() ? null : listeners.getLast();
	}

	/**
	 * 获取消息通知内容
	 * @param tipId 通知id
	 * @param iCmdListener
	 */
	public void getMessageContent(String tipId, ICmdListener iCmdListener){
		// The caller's listener is passed straight through, so these results go to the caller and
		// not through the handle-listener routing below.
		messageControl.setHandle(iCmdListener);
		messageControl.getMessageContent(tipId, iCmdListener);
	}
	/**
	 * 获取中间服务器
	 */
	public void getMediaServer(String cameraId){
		// Results for this request arrive at the inner iCmdListener below, which forwards them to
		// the active handle listener.
		nodeRequest.setHandle(iCmdListener);
		nodeRequest.getMediaServer(cameraId);
	}
	/**
	 * 退出，销毁相关实例
	 */
	public void userLogout() {
		HeartRequest.getInstance().stopHeart();
		TcpServerRequest.getInstance().close(true);
		GlobalValue.getInstance().clear();
		instance = null;
	}
	
	private ICmdListener iCmdListener =  new ICmdListener() {
		
		@Override
		public void onRespResult(int nType, int nCmdId, int nRet, Object object) {
			// Results are dropped while the list is empty.
			if (listeners.size() == 0) {
				return;
			}
			switch (nType) {
			case 5:
				if (cmdHandleListener != null) {
					if (nRet == 1) {
						// Only nRet 1 carries a result object, cast to CameraInfo. Any other code
						// passes null plus the text from Utility.getErrorTips.
						cmdHandleListener.onCameraInfoRet(nRet, (CameraInfo) object, "");
					} else {
						cmdHandleListener.onCameraInfoRet(nRet, null, Utility.getErrorTips(nRet));
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
