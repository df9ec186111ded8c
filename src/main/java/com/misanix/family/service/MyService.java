package com.misanix.family.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.misanix.family.activity.LoginActivity;
import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.NotifycationContent;
import com.misanix.family.bean.NotifycationData;
import com.misanix.family.connector.MpushData;
import com.misanix.family.utils.CommonConstantUtils;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.NotificationVoice;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.version_update.GetVersionCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.client.ClientConfig;
import com.mpush.util.DefaultLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Bound clients get a MyConnect binder through which they start and stop the push connection; the
 * service keeps at most one push client at a time.
 */
public class MyService extends Service {
	protected static final String TAG = "MyService";
	public static Object tokenWaiter = new Object();
	public static String token = null;
	private Client client;
	private int index = 0;
	private Timer timer;
	private TimerTask timerTask;
	private ScheduledExecutorService scheduledExecutor;
	private String deviceToken = null;
	private LoginActivity loginActivity;
	private Gson gson;
	private MpushData pushDataListener;
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	private String userId;

	@Override
	public IBinder onBind(Intent intent) {
		return new MyConnect();
	}

	/**
	 * Any failure, including a missing permission, yields the literal string "NULL" rather than
	 * null.
	 */
	protected static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			System.out.println("获取IMEI码失败");
			imei = "NULL";
		}
		return imei;
	}

	public class MyConnect extends Binder {

		public MyConnect connect_Mpush(Context context, final String userid)throws Exception {
			// The context must be a LoginActivity; push statistics are later reported back to it.
			loginActivity = (LoginActivity) context;
			userId = userid;
			if(MyApplication.pushType == CommonConstantUtils.MeiZu || MyApplication.pushType == CommonConstantUtils.HuaWei){
				// poll every 300 ms for a token, connecting anyway on the tenth tick; an earlier
				// poll is cancelled first
				cancel();
				index = 0;
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// Runs 0–9 only increment index, so the forced connect happens about 3000
						// ms in and may pass a null token. Connecting stops the timer, because
						// mPushConnect calls mPushStop first.
						if(index == 10)
							mPushConnect(userid, token);
						else{
							index++;
							if(token != null)
								mPushConnect(userid, token);
						}
					}
				};
				timer.schedule(timerTask, 0, 300);
			}else{
				deviceToken = null;
				// With Flage 0 the token is prefixed, e.g. userid "42" becomes "dev_42".
				if(DDWXUrl.Flage == 0)
					deviceToken = "dev_"+userid;
				else
					deviceToken = userid;
				mPushConnect(userid,deviceToken);
			}
			return this;
		}

		public void Mpush(MpushData mpushData) {
			pushDataListener = mpushData;
		}

		public void stop() {
			mPushStop();
		}

	}

	private void mPushConnect(final String user_id, String deviceToken) {
		// Stopping first cancels the token poll and releases any earlier client, so a reconnect
		// never leaves two clients running.
		mPushStop();
		Log.i(TAG, "deviceToken=" + deviceToken);
		String versionCode = GetVersionCode.getVersionCode(getApplicationContext());
		// Each connection gets its own executor, which the listener uses for health checks; the
		// next stop shuts it down.
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		ClientListener listener = new MpushListener(scheduledExecutor);
		client = ClientConfig.build()
				.setPublicKey(DDWXUrl.publicKey)
				.setAllotServer(DDWXUrl.allocServer)
				.setDeviceId(MyApplication.pushType+"")
				.setDeviceToken(deviceToken)
				.setOsName("android")
				.setOsVersion("P_"+Build.VERSION.RELEASE)
				.setClientVersion(versionCode)
				.setUserId(user_id)
				.setLogger(new DefaultLogger())
				.setLogEnabled(true)
				.setEnableHttpProxy(false)
				.setClientListener(listener)
				.create(); 
		client.start();
		// LoginActivity.firstInit is cleared 10 s after start, whether or not the connection
		// succeeded.
		new Thread(){
			public void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				LoginActivity.firstInit = false;
			}
		}.start();

	}


	@SuppressLint("NewApi")
	@TargetApi(16)
	private void showNotification(String msgId,List<NotifycationContent> notifycationContent) {
		try {
			builder = new NotificationCompat.Builder(MyService.this);
			Intent intent = new Intent(MyService.this, LoginActivity.class);
			// msgId must be numeric; otherwise the exception is logged and no notification is
			// shown. The same msgId reuses and updates its PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					MyService.this, Integer.parseInt(msgId), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(false).setTicker("新消息").setContentTitle(notifycationContent.get(0).getTitle())
			.setContentText(notifycationContent.get(0).getContent()).setSmallIcon(getApplicationInfo().icon) ;
			manager = (NotificationManager) MyService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			MyApplication.notificationManager = manager;
			// The id is always 0, so each notification replaces the previous one.
			manager.notify(0, builder.build());
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPushStop();
	}

	/**
	 * References are cleared so later calls do nothing.
	 */
	private void cancel(){
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}

	}

	private void mPushStop() {
		// Errors are only printed so that onDestroy and reconnects still continue.
		try {
			cancel();
			if (scheduledExecutor != null) {
				scheduledExecutor.shutdownNow();
			}
			if (client != null) {
				client.stop();
				client.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class MpushListener implements ClientListener {
		private final ScheduledExecutorService scheduledExecutor;

		public MpushListener(ScheduledExecutorService scheduledExecutor) {
			this.scheduledExecutor = scheduledExecutor;
		}

		@Override
		public void onConnected(Client client) {
			Log.i(TAG, "onConnectedclient:" + client.toString());
		}

		@Override
		public void onDisConnected(Client client) {
			Log.i(TAG, "onDisConnectedclient:" + client.toString());
		}

		@Override
		public void onHandshakeOk(final Client client, int heartbeat) {
			Log.i(TAG, "onHandshakeOkclient:" + client.toString()+ "heartbeat："+heartbeat);
			// The first health check runs 10 s after the handshake and then every 10 s; heartbeat
			// is only logged.
			scheduledExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					client.healthCheck();
				}
			}, 10, 10, TimeUnit.SECONDS);
		}

		@Override
		public void onReceivePush(Client client, byte[] content, int messageId) {
			try {
				// The ack is sent before parsing, so a payload that fails to parse is still
				// acknowledged.
				if (messageId > 0) {
					client.ack(messageId);
				}
				Log.i(TAG, "onReceivePushclient:" + client.toString()+ "content："+new String(content)+ "messageId："+messageId);
				if(gson == null){
					gson = new Gson();
				}
				int all_msg_like = 0;
				int all_msg_apply = 0;
				int all_msg_invite = 0;

				NotifycationData notifycationData = gson.fromJson(new String(content),NotifycationData.class);
				Type type = new TypeToken<List<NotifycationContent>>() {}.getType();
				List<NotifycationContent> notifycationContent = gson.fromJson(notifycationData.getContent(), type);
				// Types 100–104 and 109 count as likes, 105–106 as invites and 107–108 as applies;
				// other types are not counted.
				for (int i = 0; i < notifycationContent.size(); i++) {
					switch (notifycationContent.get(i).getType()) {
					case CommonConstantUtils.MESSAGE_LIKE:
						all_msg_like++;
						break;
					case CommonConstantUtils.JOB_LIKE:
						all_msg_like++;
						break;
					case CommonConstantUtils.COMMENT_LIKE:
						all_msg_like++;
						break;
					case CommonConstantUtils.DYNAMIC_LIKE:
						all_msg_like++;
						break;
					case CommonConstantUtils.JOB_COMMENT:
						all_msg_like++;
						break;
					case CommonConstantUtils.INVITE_MESSAGE:
						all_msg_invite++;
						break;
					case CommonConstantUtils.INVITE_RREPLY_MESSAGE:
						all_msg_invite++;
						break;
					case CommonConstantUtils.ENTRT_MESSAGE:
						all_msg_apply++;
						break;
					case CommonConstantUtils.ENTRT_RREPLY:
						all_msg_apply++;
						break;
					case CommonConstantUtils.DYNAMIC_MESSAGE:
						all_msg_like++;
						break;
					default:
						break;
					}
				}

				// Counters are kept per user and added to the stored totals, e.g. a stored 2 plus
				// 3 new likes saves 5.
				int msg_like = (int) SPUtils.get(MyService.this, userId+"all_msg_like", 0);
				int msg_invite = (int) SPUtils.get(MyService.this, userId+"all_msg_invite", 0);
				int msg_apply = (int) SPUtils.get(MyService.this, userId+"all_msg_apply", 0);
				SPUtils.put(MyService.this, userId+"all_msg_like", all_msg_like+msg_like);
				SPUtils.put(MyService.this, userId+"all_msg_invite", all_msg_invite+msg_invite);
				SPUtils.put(MyService.this, userId+"all_msg_apply", all_msg_apply+msg_apply);
				loginActivity.statisticsMessageNumber();
				// Only msgType 3 rings and posts notifications, and only when the app is not in front. Types
				// 2, 3, 4 and 5 are forwarded to pushDataListener, which must have been set through
				// Mpush.
				switch (notifycationData.getMsgType()) {
				case 3:
					if(!MyApplication.isForeground()){
						String notificationVoice = (String) SPUtils.get(getApplicationContext(), "Notification_Voice", "");
						if("Yes".equals(notificationVoice)){
							NotificationVoice.ring(MyService.this);//声音提示
						}
						String text;
						for (int i = 0; i < notifycationContent.size(); i++) {
							switch (notifycationContent.get(i).getType()) {
							case CommonConstantUtils.ATTENDANCE://签到成功
								// For type 8, extra must hold a numeric timestamp.
								text = notifycationContent.get(i).getName()+"于"+TimeUtil.getInstance().long_Time(Long.valueOf(notifycationContent.get(i).getExtra()))+"打卡成功";
								NotificationVoice.showNotification(MyService.this, text);
								break;
							case CommonConstantUtils.TRACHER_SEND_NOTIFYCATION:
								text = notifycationContent.get(i).getName()+"发来一条通知";
								NotificationVoice.showNotification(MyService.this, text);
								break;
							default:
								text = "您有一条新消息未读";
								NotificationVoice.showNotification(MyService.this, text);
								break;
							}
						}
						pushDataListener.sendData(notifycationData.getContent(),notifycationData.getMsgType());
					}else{
						pushDataListener.sendData(notifycationData.getContent(),notifycationData.getMsgType());
					}
					break;
				case 5:
				case 2:
				case 4:
					pushDataListener.sendData(notifycationData.getContent(),notifycationData.getMsgType());
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		@Override
		public void onKickUser(String deviceId, String userId) {
			Log.i(TAG, "onKickUserdeviceId:" + deviceId + "userId："+ userId);
			MyApplication application = (MyApplication) getApplication();
			// The listener is told first, then the client is stopped, then every activity is
			// closed.
			pushDataListener.onKick();
			mPushStop();
			application.removeAllActivity();
		}

		@Override
		public void onBind(boolean success, String userId) {
			Log.i(TAG, "onBindsuccess:" + success + "userId："+ userId);
		}

		@Override
		public void onUnbind(boolean success, String userId) {
			Log.i(TAG, "onUnbind success:" + success + "userId："+ userId);
		}

	}

	private void saveMpush(byte[] content,long time){
		try {
			String currentDate = TimeUtil.getInstance().ToStr(time);
			// The DDWX directory must already exist. The file is overwritten, not appended, so one
			// file holds only the last content for that date string.
			File file = new File(Environment.getExternalStorageDirectory(),"DDWX/"+currentDate+".txt");
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content);
			fos.close();
		} catch (Exception e) {
			Log.e(TAG , e.toString());
		}
	}
}
