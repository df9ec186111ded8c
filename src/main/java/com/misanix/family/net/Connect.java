/*
 * Keeps one TCP link to a chat server alive and turns its JSON replies into local database rows
 * and listener callbacks. loginData stores the login listener and runs prepare, which makes a
 * TcpServices with this object as its handler, opens the database tables and starts MyThread; that
 * thread connects, sends the login, starts the heartbeat and reconnects when the link drops.
 * Replies arrive in backData, are parsed on a ThreadHelper thread and dispatched by message type.
 * Most state is static and shared by every caller: service, thread, timer and listener slots,
 * cleared by stop, Destroy and the colse_ methods.
 */
package com.misanix.family.net;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.SendData;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.connector.GroupMember;
import com.misanix.family.connector.LoginMessage;
import com.misanix.family.connector.MessageData;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SingleChat;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.VoiceDownload;
import com.welmenia.service.IServerHandle;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Connect implements IServerHandle {
	public Connect(){}
	/**
	 * Used by every static and instance method; replaced by each prepare call and set to null only
	 * by Destroy.
	 */
	private static TcpServices tcpService;
	/**
	 * Run flag for the connect loop: MyThread sets it, stop and Destroy clear it.
	 */
	private static boolean bStart;//开启线程
	/**
	 * One field reused for each chat item built in backData; every item assigns a fresh ShowData
	 * before filling it.
	 */
	private ShowData data;
	private static BackData backData;
	/**
	 * Overwritten by every getInstance call, so the last Context passed is the one the database,
	 * commands and preferences use; getInstance must have run before loginData.
	 */
	private  static Context contexts;
	private static MyThread mythread;
	private static Timer timer;
	private static TimerTask task ;
	private LoginMessage loginMsg;
	private RecentlyMsg recentlyMsg;
	private GroupList groupList;
	private GroupChat groupChat;
	private SingleChat singleChat;
	/**
	 * Set by MsgBack; colse_Callback does not clear it, so it stays set after stop or Destroy.
	 */
	private static MessageData messageData;
	private GroupMemberList memberList;
	/**
	 * Set by the static GroupMemberList and cleared by colse_GroupMemberList; member list and
	 * ignore replies reach it only while it is set.
	 */
	private static GroupMember connect_groupMember;
	private static final String TAG = "Connect";
	
    /**
     * Starts a new connect loop. An earlier MyThread is not interrupted; its loop ends at its next pass.
     */
    public static void onReStart(){
	    	mythread = null;
	    	 mythread = new MyThread();
	    	 mythread.start();
    }
    public void prepare(){
	    	// The service gets this object as its IServerHandle, whose backData receives the
	    	// replies.
	    	tcpService = new TcpServices(this); //new 一个连接的对象
	    	// The tables open with the static Context, so getInstance must have supplied one
	    	// first; all five are held on the singleton for backData.
	    	recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(contexts);
	    	groupList = SqlitUtils.getIntancet().initGroupList(contexts);
	    	groupChat = SqlitUtils.getIntancet().initGroupChat(contexts);
	    	singleChat = SqlitUtils.getIntancet().initSingleChat(contexts);
	    	memberList = SqlitUtils.getIntancet().initGroupMemberList(contexts);
	    	onReStart();
    }
	static class MyThread extends Thread{
		@Override
		public void run() {
			// The loop keeps running until stop or Destroy clears bStart, or a newer thread replaces it.
			bStart = true;
			// A Looper, as a Toast or Handler made on this thread needs; MyMinaClients posts its
			// refused-link Toast to the main thread.
			Looper.prepare();
			attendeeConnect();
		}
	}
	/**
	 * @description 获取单例
	 * @return Connect
	 */
	private static class LazyHolder {
	    /**
	     * Holder idiom: the JVM creates the single Connect when getInstance first touches
	     * LazyHolder, and class initialisation runs only once.
	     */
	    private static final Connect connect = new Connect();  
	}    
	public static Connect getInstance(Context context){
		contexts = context;
	    return LazyHolder.connect;
	}

	public void colse(){
		if(tcpService != null){
			tcpService.close(true);
		}
	}

	/**
     * @description 设置聊天回调
     * @param back
     */
    public  void chatData(BackData back) {
 	   backData = back;
    }
    /**
     * @description 释放聊天回调
     */
	public  void colse_chatData() {
		backData = null;
	}
	/**
     * @description 设置登录回调并启动连接
     * @param loginMessage
     */
    public Connect loginData(LoginMessage loginMessage) {
 	   loginMsg = loginMessage;
 	   // Each call runs prepare again, so it builds a new service and a new connect thread; the
 	   // earlier thread ends on its next pass.
 	   prepare();
 	   return this;
    }
    /**
     * @description 释放登录回调
     */
	public  void colse_loginData() {
	    loginMsg = null;
	}
	/**
     * @description 获取到群成员列表
     */
    public static void GroupMemberList(GroupMember groupMember){
    	 connect_groupMember = groupMember;
    }
    /**
     * @description 关闭群成员列表
     */
	public void colse_GroupMemberList(){
		connect_groupMember = null;
	};
	/**
     * @description 停止服务
     */
	public void stop(){
		// Unlike Destroy, stop leaves tcpService and its link in place, so a later onReStart can
		// reuse it.
		colse_Callback();
		if(timer != null){
			timer.cancel();
			task.cancel();
			task = null;
			timer = null;
		}
		// Clearing the flag ends the loop; the interrupt wakes it from its sleep so it ends
		// without waiting out the 1 s or 2 s pause.
		bStart = false;
		if(mythread != null){
			mythread.interrupt();
			mythread = null;
		}
	}
	/**
     * @description 释放所有参数
     */
	public void colse_Callback(){
		colse_chatData();
		colse_GroupMemberList();
		colse_loginData();
	}
	
	/**
     * @description 销毁连接
     */
	public  void Destroy(){
	    	colse_Callback();
	    	if(timer != null){
				timer.cancel();
				task.cancel();
				task = null;
				timer = null;
			}
	    	if(tcpService != null){
	    		tcpService.close(true);
				// After this, send and the request methods do nothing until loginData runs prepare
				// again.
				tcpService = null;
			}
			bStart = false;
			if(mythread != null){
				mythread.interrupt();
				mythread = null;
			}
	    }
	
	 /**
     * @description 发送数据
     */
	public void send(SendData chatSendData){
		if(tcpService != null){
			// RequestCommond turns the data into the frame bytes; with no service the message is
			// dropped without error.
			byte[] chatCmd=RequestCommond.chat(chatSendData);
			tcpService.send(chatCmd);
		}
	}
	/**
	     * @param typeData
	     * @description 数据会显示
	     */
	public static void MsgBack(MessageData typeData){
		messageData = typeData;
	}
	
	
	/**
     * @description 发送请求群列表数据
     */
	public static void request_flock(Context context){
		if(tcpService != null){
			byte[] flockCmd=RequestCommond.request_flock(context);
			tcpService.send(flockCmd);
		}
	}
	/**
     * @description 发送请求群成员数据
     */
	public static void request_member(Context context,String chatGroupId){
		if(tcpService != null){
			byte[] memberCmd=RequestCommond.request_member(context, chatGroupId);
			tcpService.send(memberCmd);
		}
	}
	/**
     * @description 修改免打扰
     */
	public static void request_ignore(Context context, String groupId,int ignore){
		if(tcpService != null){
			// The stored "client" id, with "" when none is stored, goes into the command with the
			// group id and ignore value.
			String uid = (String) SPUtils.get(context, "client", "");
			byte[] ignoreCmd=RequestCommond.request_ignore(groupId,uid,ignore);
			// Logs the command decoded as a string in the platform charset.
			Log.i(TAG, new String(ignoreCmd));
			tcpService.send(ignoreCmd);
		}
	}

	
	/**
	 * @description 发送心跳
	 */  
	public static void heartbeat(){
		// Asks for the group list once, then sends a heartbeat at once and every 30 s (30*1000
		// ms). A new Timer replaces the earlier one, which is cancelled.
		if(contexts != null){
			   request_flock(contexts);
			   if(timer != null){
				   timer.cancel();
			   }
			   timer = new Timer();
				task = new TimerTask(){
					@Override
						public void run() {
							try{
								// Re-checked on each tick because Destroy can null the service
								// while a tick is running.
								if(tcpService != null){
									byte[] heartbeatCmd=RequestCommond.heartbeat(contexts);
									tcpService.send(heartbeatCmd);
								}
							}catch (Exception e){
								//判断当前状态,断线重连操作
								if(tcpService != null){
									// A failed send flags the link down, so that the connect
									// loop's isConnected test can lead to a new connection and
									// login.
									tcpService.setConnected(false); //断开连接
								}
							}
						}
					};
					timer.schedule(task, 0,30*1000);
		}
	}
	
	/**
	 * Runs on MyThread. bLogin is local and cleared on each successful connect, so every connect,
	 * the first and each reconnect, sends the login and starts the heartbeat.
	 */
	private static void attendeeConnect(){
		if(tcpService != null){
			// Hands the current Context to the service before the first connect attempt.
			tcpService.context(contexts);
		}
		boolean bConnected = false;
		boolean bLogin = false;
		// A thread that stop() dropped, or a newer one replaced, ends here too, so that only one
		// loop runs on the shared tcpService.
		while (bStart && Thread.currentThread() == mythread){
			try{
				// While connected, a pass only sleeps 2 s; a connect is tried only when the
				// service reports no link.
				if(!tcpService.isConnected()){
					Log.e(TAG, "连接服务器");
					bConnected = tcpService.connect2Server(DDWXUrl.IP, DDWXUrl.Port);
					if (!bConnected){
						Log.e(TAG, "连接服务器失败");
						// A failed attempt waits 1 s here plus 2 s at the end of the pass, so
						// retries come about every 3 s.
						Thread.sleep(1000);
					}else{
						Log.e(TAG, "连接服务器成功");
						// Clearing bLogin makes the block below send a fresh login for this new
						// connection.
						bLogin = false;
					}
				}
				// bConnected keeps its true value from the last success, and bLogin stays true
				// until the next connect, so the login and heartbeat start once per connection.
				if (bConnected && !bLogin){
					Log.e(TAG, "发送登陆命令");
					byte[] bufLoginCmd=RequestCommond.login(contexts);
					tcpService.send(bufLoginCmd);
					bLogin = true;
					// heartbeat also requests the group list and restarts the timer, cancelling
					// any previous one.
					heartbeat();
				}
				Thread.sleep(2000);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sendDataSuccess(Object objData) {
		
	}
	@Override
	public void backData(final Object objData) {
		// The work runs on a ThreadHelper thread, away from the caller, since it downloads
		// pictures and writes database rows.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					boolean hasIncoming = false;
				   // The whole reply is parsed once; if parsing or any later step throws, the
				   // catch prints it and the rest of this reply is skipped, including the
				   // heartbeat at the end.
				   SocketAccept fromJson = (SocketAccept) GsonUtils.getInstance().analysis(objData.toString(),SocketAccept.class);
				   if(fromJson.isSuccess()){
					   //接受消息
					    switch (fromJson.getType()) {
						case 2://单人聊天
							// A type 2 reply goes to the chat callback raw, with no database
							// write.
							backData.Chat_backData(objData,2);
							break;
						case 5://聊天消息
							//存储接受到的聊天记录
							String msg =null;
							ArrayList<SocketAccept.Result.Streams> streams = fromJson.getResult().getStreams();
							for(int i=0;i<streams.size();i++){
								// The own client id from preferences; Integer.parseInt on it below
								// throws if it is empty or not a number, which ends this reply in
								// the catch.
								String clientId = (String) SPUtils.get(contexts, "client","");
								if(streams.get(i).getType()==1){//单聊
									for(int n=0;n<streams.get(i).getData().size();n++){
										data = new ShowData(); 
										// Each part is taken only when non-null and non-empty; an
										// item can carry several, and msg keeps the last in the
										// order picture, word, voice, emotion, so a picture with
										// the word "hi" yields "hi".
										if(!(streams.get(i).getData().get(n).getMessageChat().getPicture()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getPicture().equals(""))){
											String url = streams.get(i).getData().get(n).getMessageChat().getPicture();
											// The download is keyed by item id plus "Connect"; its
											// result goes to setPicture while setWPicture keeps
											// the server URL.
											String picture = HttpUtils.PictureDownload(url,streams.get(i).getData().get(n).getId()+"Connect");
											Connect.this.data.setPicture(picture);
											data.setWPicture(streams.get(i).getData().get(n).getMessageChat().getPicture());
											msg = "[图片]";
										}
										if(!(streams.get(i).getData().get(n).getMessageChat().getWord()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getWord().equals(""))){
											msg = streams.get(i).getData().get(n).getMessageChat().getWord();
											data.setWord(streams.get(i).getData().get(n).getMessageChat().getWord());
										}
										if(!(streams.get(i).getData().get(n).getMessageChat().getVoice()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getVoice().equals(""))){
											data.setVideoUrl(streams.get(i).getData().get(n).getMessageChat().getVoice());
											// VoiceDownload gets the stream and item indexes along
											// with the row, to reach the item's voice data.
											VoiceDownload.download(data, streams,i,n);
											msg = "[语音]";
										}
										//分类
										if(!(streams.get(i).getData().get(n).getMessageChat().getEmotion()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getEmotion().equals(""))){
											data.setEmotion(streams.get(i).getData().get(n).getMessageChat().getEmotion());
											msg = "[大表情]";
										}
										data.setV_IsRead(0);
										data.setSuccess(2);
										data.setUid(streams.get(i).getUid()+""); 
										data.setTime(streams.get(i).getData().get(n).getTime()+"");
										data.setmsgId(streams.get(i).getData().get(n).getClientId());
										//判断是自己发的还是别的人发的
										if(streams.get(i).getData().get(n).getAuthorId()!=Integer.parseInt(clientId)){//接受
											data.setSend("1");//收
											hasIncoming = true;
										}else{
											data.setSend("2");//发送
										}
										// In single chat the author fields come from the stream's
										// third id, nick and icon, not from the item.
										data.setAuthorId(streams.get(i).getThirdId()+"");
										data.setAuthorNick(streams.get(i).getThirdNick());
										if(streams.get(i).getThirdIcon()!=null){
											data.setAuthorIcon(streams.get(i).getThirdIcon());
											String picture = HttpUtils.PictureDownload(streams.get(i).getThirdIcon(),streams.get(i).getThirdId()+"sing");
											data.setLocality(picture);
										}
										// One row per item, written before any listener hears of
										// the reply.
										singleChat.add(data);
										
									}
								}else if(streams.get(i).getType()==2){//群聊
									for(int n=0;n<streams.get(i).getData().size();n++){
										data = new ShowData();
										if(!(streams.get(i).getData().get(n).getMessageChat().getPicture()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getPicture().equals(""))){
											data.setWPicture(streams.get(i).getData().get(n).getMessageChat().getPicture());
											String picture = HttpUtils.PictureDownload(streams.get(i).getData().get(n).getMessageChat().getPicture(),streams.get(i).getData().get(n).getId()+"Connect");
											data.setPicture(picture);
											msg = "[图片]";
										}
										if(!(streams.get(i).getData().get(n).getMessageChat().getWord()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getWord().equals(""))){
											data.setWord(streams.get(i).getData().get(n).getMessageChat().getWord());
											msg = streams.get(i).getData().get(n).getMessageChat().getWord();
										}
										if(!(streams.get(i).getData().get(n).getMessageChat().getVoice()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getVoice().equals(""))){
											data.setVideoUrl(streams.get(i).getData().get(n).getMessageChat().getVoice());
											VoiceDownload.download(data, streams,i,n);
											msg = "[语音]";
										}
										//分类
										if(!(streams.get(i).getData().get(n).getMessageChat().getEmotion()==null)&&!(streams.get(i).getData().get(n).getMessageChat().getEmotion().equals(""))){
											data.setEmotion(streams.get(i).getData().get(n).getMessageChat().getEmotion());
											msg = "[大表情]";
										}
										data.setV_IsRead(0);
										data.setSuccess(2);
										data.setUid(streams.get(i).getUid()+""); 
										data.setTime(streams.get(i).getData().get(n).getTime()+"");
										data.setmsgId(streams.get(i).getData().get(n).getClientId());
										//判断是自己发的还是别的人发的
										if(streams.get(i).getData().get(n).getAuthorId()!=Integer.parseInt(clientId)){//接受
											data.setSend("1");//收
											hasIncoming = true;
										}else{
											data.setSend("2");//发送
										}
										// In group chat the stream's third fields go to ThirdId,
										// ThirdNick and ThirdIcon, while the author fields below
										// come from each item.
										if(streams.get(i).getThirdIcon()!=null){
											String picture = HttpUtils.PictureDownload(streams.get(i).getThirdIcon(),streams.get(i).getThirdId()+"group");
											data.setLocality(picture);
											data.setThirdIcon(streams.get(i).getThirdIcon());
										}
										data.setThirdId(streams.get(i).getThirdId()+"");
										data.setThirdNick(streams.get(i).getThirdNick());
										if(streams.get(i).getData().get(n).getAuthorIcon()!=null){
											String picture = HttpUtils.PictureDownload(streams.get(i).getData().get(n).getAuthorIcon(),streams.get(i).getData().get(n).getAuthorId()+"sign");
											data.setA_locality(picture);
											data.setAuthorIcon(streams.get(i).getData().get(n).getAuthorIcon());
										}
										data.setAuthorId(streams.get(i).getData().get(n).getAuthorId()+"");
										data.setAuthorNick(streams.get(i).getData().get(n).getAuthorNick());
										groupChat.add(data);
									}
								}
							}
							//带出去
							if(loginMsg!=null){
								loginMsg.Msg_Data(objData.toString()); //会话列表
							}
							if(messageData != null){
								messageData.msg_Data(objData.toString());
							}
							if(backData != null){
								backData.Chat_backData(objData,5);
							}
							// One notification per reply, with msg from the last item processed;
							// two incoming items, "hi" then a picture, give "[图片]".
							if(hasIncoming){
								if(loginMsg!=null){
									loginMsg.Notifi_data(msg);
								}
							}
							break;
						case 1000://群列表
							// An empty list clears the stored groups; otherwise each group is
							// added with author type "2", count 0 and the current time, without
							// clearing first.
							if(fromJson.getChatGroups().size()==0){
								GroupList.delete();
							}else{
								for(int j=0;j<fromJson.getChatGroups().size();j++){
									ShowData group = new ShowData(); 
									if(!(fromJson.getChatGroups().get(j).getPicturePath()==null)){
										String url = fromJson.getChatGroups().get(j).getPicturePath();
										String picture = HttpUtils.PictureDownload(url,fromJson.getChatGroups().get(j).getGroupId()+"group");
										group.setLocality(picture);
										group.setAuthorIcon(fromJson.getChatGroups().get(j).getPicturePath());
									}
									group.setAuthorId(fromJson.getChatGroups().get(j).getGroupId());
									group.setAuthorNick(fromJson.getChatGroups().get(j).getGroupName());
									group.setAuthorType("2");
									group.setNumber(0);
									group.setIgnore(fromJson.getChatGroups().get(j).getIgnore());
									group.setClassName(fromJson.getChatGroups().get(j).getClassName());
									group.setStudentId(fromJson.getChatGroups().get(j).getStudentId());
									long timestamp = System.currentTimeMillis();
									group.setTimestamp(timestamp);
									groupList.add(group);
								}
							}
							break;
						case 1001://成员列表
							// The raw member JSON reaches the listener and is kept under
							// "compile_data" before each member is added with the reply's session
							// id as its group id.
							if(connect_groupMember != null){
								connect_groupMember.onMemberList(objData.toString());
							}
							SPUtils.put(contexts, "compile_data", objData.toString());
							
							for(int i=0;i<fromJson.getMembers().size();i++){
								ChatLists chatLists = new ChatLists();
								chatLists.setAuthorId(fromJson.getMembers().get(i).getUid());
								chatLists.setAuthorNick(fromJson.getMembers().get(i).getNick());
								chatLists.setGroupId(fromJson.getSessionId());
								chatLists.setMobile(fromJson.getMembers().get(i).getMobile());
								if(fromJson.getMembers().get(i).getPicturePath()!=null){
									String pic = HttpUtils.PictureDownload(fromJson.getMembers().get(i).getPicturePath(),fromJson.getMembers().get(i).getUid()+"group_member");
									chatLists.setLocality(pic);
									chatLists.setAuthorIcon(fromJson.getMembers().get(i).getPicturePath());
								}
								chatLists.setSign(fromJson.getMembers().get(i).getSign());
								chatLists.setType(fromJson.getMembers().get(i).getType());
								//存储群成员
								memberList.Add(chatLists);
							}
							break;
						case 1002: //修改免打扰
							// A group id of 0 means no group to update.
							if(fromJson.getGroupId()!=0){
								recentlyMsg.up_ignore(fromJson.getGroupId()+"", fromJson.getIgnore());
								groupList.up_ignore(fromJson.getGroupId()+"", fromJson.getIgnore());
								if(connect_groupMember != null){
									connect_groupMember.onSuccess(fromJson.getGroupId()+"", fromJson.getIgnore());
								}
							}
							break;
						default:
							break;
						}	 
						
				   }else{
					    // A failed reply that names a group still updates the ignore value in both
					    // tables, calling the listener first.
					    if(fromJson.getGroupId()!=0){
					    	//免打扰操作
					    	if(connect_groupMember != null){
					    		connect_groupMember.onSuccess(fromJson.getGroupId()+"", fromJson.getIgnore());
							}
							recentlyMsg.up_ignore(fromJson.getGroupId()+"", fromJson.getIgnore());
							groupList.up_ignore(fromJson.getGroupId()+"", fromJson.getIgnore());
					    }
					    // A failed type 2 reply still reaches the chat callback.
					    if(fromJson.getType()==2){
							backData.Chat_backData(objData,2);
					    }
				   }
				   //发回去心跳拉流
				   if(fromJson.getResult()!=null){
					   double maxStreamIndex = fromJson.getResult().getMaxStreamIndex();
					   SPUtils.put(contexts, "maxStreamIndex", maxStreamIndex);
					   byte[] heartbeatCmd=RequestCommond.heartbeat(contexts);
					   tcpService.send(heartbeatCmd);
				   }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	   // Queued on ThreadHelper, so backData returns before the reply is handled.
	   ThreadHelper.getInstance().addThread(run);
	}
	
	
}
