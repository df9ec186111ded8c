/*
 * Plays one camera's live video for the node passed in the launching intent, and switches the
 * layout between portrait and landscape. Startup reads the node, the device id and the stored
 * student id, then registers a command listener and binds the widgets. It then runs viewShow,
 * which gates playback on the node state and, for payType 0, on a playVideo HTTP reply. playVideo
 * either hands the media address straight to la_play_vl or logs in, opens a TCP connection and
 * asks for the media server, after which onCameraInfoRet starts my_play_vp. Errors from both paths
 * become handler messages shown as toasts, and onPause stops both players and writes a
 * viewing-time record.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peltera.VideoLogic;
import com.misanix.family.R;
import com.misanix.family.bean.NodeInfo;
import com.misanix.family.bean.PlayVideo;
import com.misanix.family.connector.VideoTitleGone;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.FileUtils;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.TimeUtil;
import com.welmenia.Request.LoginRequest;
import com.welmenia.Request.TcpServerRequest;
import com.welmenia.listener.CmdHandleListener;
import com.welmenia.listener.ICmdListener;
import com.welmenia.listener.VideoPlayListener;
import com.welmenia.manager.CameraInfo;
import com.welmenia.manager.DDYSDKManager;
import com.welmenia.manager.VideoPlayView;
import com.welmenia.pojo.ServerInfo;

import de.greenrobot.event.EventBus;

@SuppressLint("InflateParams")
public class PlayActivity extends BaseActivity implements View.OnClickListener, VideoPlayListener, VideoTitleGone {
	protected static final String TAG = "PlayActivity";
	private VideoPlayView my_play_vp;// 自己的播放视图
	private VideoLogic la_play_vl;// 第三方的播放视图
	private Display display;// 屏幕信息
	private ImageView play_fullscreen;// 横屏
	private ImageView play_back;// 竖屏的退出
	private TextView play_title;// 横屏的名字
	private ImageView play_suspension_back;// 横屏的退出
	private RelativeLayout rl_playtitle;
	private FrameLayout play_view;
	private NodeInfo nodeInfo;
	private TextView port_name;// 竖屏的名字
	private Button play_but_trial;// 去开通
	private TextView play_play_isvideo, trial_time, play_trial_title;// 播放失败 ,试用倒计
	private RelativeLayout play_fun;// 播放功能隐藏
	private FrameLayout ff_suspension;// 横屏功能
	private String name;// 摄像头名交互
	private String time;// 回放用于接手分享链接带过来的时
	private String studentId;// 用户id
	private long startTime;
	private long endTime;
	private ProgressBar play_pb;
	/**
	 * Set by onSuccess; onPause writes a time record only when it is true.
	 */
	private boolean isShow = false;
	private String imei;
	private DisplayMetrics mDisplayMetrics;
	private int orientation = 1;// 判断横竖屏
	private LoginRequest loginControl;
	/**
	 * Last playVideo reply read by viewShow; it is null before the first request and after a
	 * failed one.
	 */
	private PlayVideo playVideoReply = null;

	/**
	 * 首次获取播放所需时间与服务器IP ,端口
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDisplayMetrics = new DisplayMetrics();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 常亮
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		setContentView(R.layout.activity_play);
		display = getWindowManager().getDefaultDisplay();// 获取屏幕信息
		studentId = (String) SPUtils.get(PlayActivity.this, "StudentId", "");
		// mScreenWidth must be set before initWidget, because its call to viewShow can start
		// playback, and before setState sizes the player from this width.
		mScreenWidth = display.getWidth();
		// nodeInfo is dereferenced at once and throughout the class, so the intent must carry a
		// NodeInfo under "nodeInfo"; without one, onCreate throws here.
		nodeInfo = (NodeInfo) getIntent().getSerializableExtra("nodeInfo");
		// name and time stay null when the node lacks them; landState and portState then leave
		// both title views unchanged.
		if (nodeInfo.getNodeName() != null) {
			name = nodeInfo.getNodeName();
		}
		if (nodeInfo.getOpenTime() != null) {
			time = nodeInfo.getOpenTime();
		}
		// getImei returns null when the telephony lookup throws, and requestPlayVideo then puts
		// identifyCode=null into its URL.
		imei = getImei(PlayActivity.this);// 获取视频所需的imei
		// Registered before init and viewShow, which may reach gainIpAndPort and its request for
		// the media server.
		DDYSDKManager.getInstance().registerHandleListener(cmdHandleListener);// cmdHandleListener回调
		init();
		initWidget();
		// Applied after initWidget because portState needs the views found there; the player
		// starts portrait-sized, width by width*9/16.
		setState(Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * 自己的视频播放请求
	 */
	private void init() {
		// Created once here so that gainIpAndPort can reuse the same request object, both when it
		// runs from onCreate and when it runs again from onRestart.
		loginControl = new LoginRequest();// 请求类

	}

	/**
	 * 获取iMei
	 *
	 * @param context
	 * @return
	 */
	protected static String getImei(Context context) {
		// Any exception from the telephony service, such as a missing permission, is caught and
		// yields null instead of failing onCreate.
		String IMEI = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return IMEI;

	}

	/**
	 * 获取视频的IP和端口号并连接上客户端，如果成功则获取视频所需信息
	 */
	private void gainIpAndPort() {

		// On this path only the own player stays visible; initTask does the opposite.
		la_play_vl.setVisibility(View.GONE);
		my_play_vp.setVisibility(View.VISIBLE);
		loginControl.setHandle(new ICmdListener() {

			@Override
			public void onRespResult(int nType, int nCMDId, int nRet, Object obj) {
				// Only response type 100 is handled, and other types are ignored. obj is cast to
				// ServerInfo, and any cast or connect error is printed without a toast.
				switch (nType) {
				case 100:// 自己的登录

					try {
						/*
						 * 客户端连接
						 */
						ServerInfo serverInfo = (ServerInfo) obj;
						String serverIp = serverInfo.getStrIP();
						if (serverIp != null) {
							// connect reports its result as a boolean; when it is false, nothing
							// further happens and no message is posted.
							boolean isconnected = TcpServerRequest.getInstance().connect(serverInfo.getStrIP(), serverInfo.getnPort());
							if (isconnected) {
								// 连接成功后向服务器获取视频相关信息
								DDYSDKManager.getInstance().getMediaServer(nodeInfo.getNodeId());
							}
						} else {
							// A null server IP shows "加载失败，请检查网络" through handler code -3.
							handler.sendEmptyMessage(-3);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				}
			}
		});
		// The login starts only after the listener is set, so the type-100 reply has a receiver.
		loginControl.doLoginMaster();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached here rather than in onCreate, so they are set again after every
		// pause. This comes after initWidget may already have started playback.
		initListener();
		// startTime is reset on every resume, so the record written in onPause covers only the
		// latest resumed span.
		startTime = System.currentTimeMillis();// 进入播放时间
	}

	private void recordTime(String record) {
		FileUtils.record(record);
	}

	/**
	 * mScreenHeight stays 0 until onConfigurationChanged sets it; landState is its only reader and
	 * runs only after that assignment.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Chooses what to show from nodeInfo.getState(): -49 means stopped, -28 not opened, -40 trial
	 * and 1 open; any other state changes nothing. For payType 0, both playing states first need a
	 * playVideo reply with state 1. In the open state, a reply of -1002 reports who is already
	 * watching. Any exception is printed and leaves the views as they were.
	 */
	private void viewShow() {// 按钮显示
		try {
			switch (nodeInfo.getState()) {
			case -49:// 视频权限已停用
				play_pb.setVisibility(View.GONE);
				play_trial_title.setVisibility(View.VISIBLE);
			
				play_trial_title.setText("您的视频权限已停用");
				break;
			case -40: {// 视频试用中
				// diffDay counts the days from now to nodeInfo.getEnd(). In the trial state only a
				// value above 0 plays.
				int diffDay = TimeUtil.getInstance().diffDay(System.currentTimeMillis(), nodeInfo.getEnd());
				trial_time.setVisibility(View.VISIBLE);
				if (nodeInfo.getTrialDay() != 0)
					trial_time.setText("视频试用中，剩余" + diffDay + "天");
				else {
					trial_time.setText("视频试用中，剩余" + diffDay + "天");
				}
				play_trial_title.setVisibility(View.GONE);
				play_pb.setVisibility(View.GONE);
				play_but_trial.setVisibility(View.GONE);
				if (nodeInfo.getPayType() == 0) {
					// When the reply is null or its state is not 1, only the trial countdown stays
					// shown and the progress bar is hidden.
					playVideoReply = requestPlayVideo();
					if (playVideoReply != null) {
						if (playVideoReply.getState() == 1 && diffDay > 0) {

							playVideo();// 判断是否开始请求视频
						}

					}
				} else {
					if (diffDay > 0) {
						playVideo();// 判断是否开始请求视频
					}
				}

				break;
			}
			case -28:// 未开通服务
				play_pb.setVisibility(View.GONE);
				play_trial_title.setVisibility(View.VISIBLE);
			
				play_trial_title.setText("未开通视频服务");
				break;

			case 1:
				play_view.setVisibility(View.VISIBLE);
				play_trial_title.setVisibility(View.GONE);

				play_but_trial.setVisibility(View.GONE);
				play_play_isvideo.setVisibility(View.VISIBLE);
				if (nodeInfo.getPayType() == 0) {
					playVideoReply = requestPlayVideo();
					if (playVideoReply != null) {
						// A reply state other than 1 or -1002 leaves play_play_isvideo visible
						// with its current text.
						if (playVideoReply.getState() == 1) {
							play_play_isvideo.setVisibility(View.GONE);

							// In the open state a diffDay of 0 still plays; a negative value hides
							// the player and the progress bar and shows the expiry text.
							int diffDay = TimeUtil.getInstance().diffDay(System.currentTimeMillis(), nodeInfo.getEnd());
							if (diffDay >= 0) {

								playVideo();// 判断是否开始请求视频
							} else {
								la_play_vl.setVisibility(View.GONE);
								play_pb.setVisibility(View.GONE);
								play_trial_title.setVisibility(View.GONE);
								play_but_trial.setVisibility(View.GONE);
								play_play_isvideo.setText("视频已到期，请及时联系幼儿园续费");
							}
						} else if (playVideoReply.getState() == -1002) {// 有人播放，不能播放
							la_play_vl.setVisibility(View.GONE);
							play_pb.setVisibility(View.GONE);
							my_play_vp.setVisibility(View.VISIBLE);

							// The text depends on which of child name and relation are present.
							// For example, childName "A" with a null relation gives
							// "A的其他家长正在观看只能有一个家长在线哦".
							if (playVideoReply.getChildName() != null && playVideoReply.getRelation() != null) {
								play_play_isvideo.setText(playVideoReply.getChildName() + "的" + playVideoReply.getRelation() + "正在观看只能有一个家长在线哦");
							} else if (playVideoReply.getChildName() == null && playVideoReply.getRelation() != null) {
								play_play_isvideo.setText("孩子的" + playVideoReply.getRelation() + "正在观看只能有一个家长在线哦");
							} else if (playVideoReply.getChildName() == null && playVideoReply.getRelation() == null) {
								play_play_isvideo.setText("其他家长正在观看只能有一个家长在线哦");
							} else if (playVideoReply.getChildName() != null && playVideoReply.getRelation() == null) {
								play_play_isvideo.setText(playVideoReply.getChildName() + "的其他家长正在观看只能有一个家长在线哦");
							}

						}
					} else {
						// requestPlayVideo returns null on an empty reply, a parse error or any
						// exception, and all three show the same server error.
						la_play_vl.setVisibility(View.GONE);
						play_pb.setVisibility(View.GONE);
						my_play_vp.setVisibility(View.VISIBLE);
						play_play_isvideo.setText("连接服务器错误");
					}
				} else {
					// Nodes with a payType other than 0 skip both the playVideo request and the
					// expiry check.
					playVideo();// 判断是否开始请求视频

				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否开始播放视频
	 */
	private void playVideo() {
		// The progress bar stays visible until handler code 0 hides it after a player callback.
		// nodeInfo.isLA() picks the player and the connection path.
		play_pb.setVisibility(View.VISIBLE);
		play_play_isvideo.setVisibility(View.GONE);
		if (nodeInfo.isLA()) {// 第三方的
			initTask();

		} else {// 自己写的
			gainIpAndPort();
		}
	}

	@Override
	protected void onRestart() {
		// Runs the full state check again, including a fresh playVideo request, because onPause
		// stopped both players.
		super.onRestart();
		/*
		 * 回来时按钮恢复
		 */
		viewShow();
	}

	/**
	 * Reads parentId and StudentId from preferences on every call rather than using the studentId
	 * field. The HTTP body comes back as this call's return value, so viewShow waits for it. A
	 * null or empty body, a parse failure or any exception all return null.
	 */
	private PlayVideo requestPlayVideo() {
		try {
			String parentId = (String) SPUtils.get(getApplicationContext(), "parentId", "");
			String studentId = (String) SPUtils.get(getApplicationContext(), "StudentId", "");
			// For example, imei 123, studentId 7 and parentId 9 give the query
			// deviceType=1&identifyCode=123&studentId=7&parentId=9&ts=<current millis>, so each
			// URL differs.
			final String url = DDWXUrl.play_carmera + "video/playVideo?deviceType=1&identifyCode=" + imei + "&studentId=" + studentId + "&parentId=" + parentId + "&ts=" + System.currentTimeMillis();
			String playVideoJson = HttpUtils.VideoOpenTime(url);
			if (playVideoJson != null && !playVideoJson.isEmpty()) {
				return (PlayVideo) GsonUtils.getInstance().analysis(playVideoJson, PlayVideo.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 第三方视频连接播放；
	 */
	private void initTask() {
		try {
			la_play_vl.setVisibility(View.VISIBLE);
			my_play_vp.setVisibility(View.GONE);
			// Playback starts only when the node has a media IP. Otherwise this player is shown
			// but nothing plays, and the progress bar set by playVideo stays visible.
			if (nodeInfo.getsMediaIP() != null) {
				/*
				 * 要将播放所需数据传给服务然后通知服务去连接
				 */

				time = nodeInfo.getOpenTime();
				// time is read again from the node just before playing.
				la_play_vl.play(nodeInfo.getsMediaIP(), nodeInfo.getnMediaPort(), nodeInfo.getNodeId(), time, nodeInfo.getPayType());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setState(int orientation) {
		try {
			// Orientation values other than portrait and landscape leave the layout unchanged.
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				portState();// 竖屏状态
				break;
			case Configuration.ORIENTATION_LANDSCAPE:// 横屏状态
				landState();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 横屏/全屏状态设置
	private void landState() throws Exception {
		// Hides the portrait controls and title and shows the floating back panel. Only the active
		// player is stretched to the full size read in onConfigurationChanged.
		try {
			play_fun.setVisibility(View.GONE);
			ff_suspension.setVisibility(View.VISIBLE);
			rl_playtitle.setVisibility(View.GONE);
			play_fullscreen.setVisibility(View.GONE);
			play_title.setVisibility(View.VISIBLE);
			port_name.setVisibility(View.GONE);
			if (name != null) {
				play_title.setText(name);
				port_name.setText(name);
			}

			if (nodeInfo.isLA()) {
				// The player's own drawing size and its LayoutParams get the same values, so the
				// content and the view match.
				la_play_vl.initViewsize(mScreenWidth, mScreenHeight);// 设置第三方播放视图大小
				ViewGroup.LayoutParams lp = la_play_vl.getLayoutParams();// 由LayoutParams控制。
				lp.height = mScreenHeight;
				lp.width = mScreenWidth;
			} else {
				my_play_vp.setPlayShowSize(mScreenWidth, mScreenHeight);
				ViewGroup.LayoutParams lp = my_play_vp.getLayoutParams();// 由LayoutParams控制。
				lp.height = mScreenHeight;
				lp.width = mScreenWidth;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 竖屏状态设置
	private void portState() throws Exception {
		// The reverse of landState. The player keeps full width at a 16:9 ratio; for example,
		// width 1080 gives 1080 * 9 / 16 = 607 after integer division.
		try {
			play_fun.setVisibility(View.VISIBLE);
			ff_suspension.setVisibility(View.GONE);
			rl_playtitle.setVisibility(View.VISIBLE);
			play_fullscreen.setVisibility(View.VISIBLE);
			play_title.setVisibility(View.GONE);
			port_name.setVisibility(View.VISIBLE);
			if (name != null) {
				port_name.setText(name);
				play_title.setText(name);
			}
			if (nodeInfo.isLA()) {
				la_play_vl.initViewsize(mScreenWidth, mScreenWidth * 9 / 16);
				ViewGroup.LayoutParams lp = la_play_vl.getLayoutParams();// 由LayoutParams控制。
				lp.height = mScreenWidth * 9 / 16;
				lp.width = mScreenWidth;
			} else {
				my_play_vp.setPlayShowSize(mScreenWidth, mScreenWidth * 9 / 16);
				ViewGroup.LayoutParams lp = my_play_vp.getLayoutParams();// 由LayoutParams控制。
				lp.height = mScreenWidth * 9 / 16;
				lp.width = mScreenWidth;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {

		// Both players are stopped and pending handler messages are dropped, so no toast appears
		// after pausing. The record reads "m:0,t:<startTime>,e:<endTime>,s:<studentId>", with
		// times in epoch milliseconds.
		if (la_play_vl != null) {
			la_play_vl.stop();
		}
		handler.removeCallbacksAndMessages(null);
		if (isShow) {
			endTime = System.currentTimeMillis();
			recordTime("m:" + 0 + "," + "" + "t:" + startTime + "," + "e:" + endTime + "," + "s:" + studentId);
		}
		if (my_play_vp != null) {
			my_play_vp.stop();
		}

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In landscape, back only requests portrait and consumes the key. In portrait it stops
		// my_play_vp, drops pending messages and finishes. If reading the configuration throws,
		// the default key handling decides the result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean flag = true;
			try {
				flag = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
				if (!flag) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					flag = true;
				} else {
					if (my_play_vp != null) {
						my_play_vp.stop();
					}
					handler.removeCallbacksAndMessages(null);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				flag = super.onKeyDown(keyCode, event);
			}
			return flag;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 给视图设置监听器
	 */
	private void initListener() {

		// All clickable views share onClick. Only the player chosen by isLA gets this activity as
		// its play and title listener.
		play_but_trial.setOnClickListener(this);
		play_back.setOnClickListener(this);
		play_suspension_back.setOnClickListener(this);
		play_fullscreen.setOnClickListener(this);
		play_view.setOnClickListener(this);
		if (nodeInfo.isLA()) {
			la_play_vl.setListener(this);
			la_play_vl.setOnTitleLinstener(this);
		} else {
			my_play_vp.setVideoPlayListener(this);
			my_play_vp.setOnTitleLinstener(this);
		}
	}

	/**
	 * 控件初始化
	 */
	private void initWidget() {
		// Every view must be bound before viewShow, which this method calls last, because viewShow
		// touches them and may start playback.
		la_play_vl = (VideoLogic) findViewById(R.id.la_play_vl);
		trial_time = (TextView) findViewById(R.id.trial_time);
		play_but_trial = (Button) findViewById(R.id.play_but_trial);
		play_trial_title = (TextView) findViewById(R.id.play_trial_title);
		port_name = (TextView) findViewById(R.id.port_name);// 竖屏摄像头名称
		play_fun = (RelativeLayout) findViewById(R.id.play_fun);// 播放功能区域
		play_play_isvideo = (TextView) findViewById(R.id.play_play_isvideo);// 播放失败
		play_title = (TextView) findViewById(R.id.play_title);// 横屏摄像头名称
		rl_playtitle = (RelativeLayout) findViewById(R.id.rl_playtitle);// 横竖屏播放标题
		my_play_vp = (VideoPlayView) findViewById(R.id.my_play_vp);
		play_pb = (ProgressBar) findViewById(R.id.play_pb);
		play_back = (ImageView) findViewById(R.id.play_back);// 播放关闭按钮
		play_suspension_back = (ImageView) findViewById(R.id.play_suspension_back);// 播放关闭按钮
		play_fullscreen = (ImageView) findViewById(R.id.play_fullscreen);// 播放全屏按钮
		play_view = (FrameLayout) findViewById(R.id.play_view);
		ff_suspension = (FrameLayout) findViewById(R.id.ff_suspension);
		viewShow();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.play_back:// 竖屏关闭
			// onBackPressed runs first, then pending messages are dropped and finish is called.
			onBackPressed();
			handler.removeCallbacksAndMessages(null);

			finish();
			break;
		case R.id.play_view:// 横屏区域点击
			try {
				// In landscape, tapping the player area toggles the floating back panel; in
				// portrait the tap does nothing.
				int orientation = getResources().getConfiguration().orientation;
				if (orientation != Configuration.ORIENTATION_PORTRAIT) {// 当前横屏
					if (ff_suspension.getVisibility() == View.GONE) {
						ff_suspension.setVisibility(View.VISIBLE);
					} else {
						ff_suspension.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.play_suspension_back:
			// Only the requested orientation changes here; the matching layout is applied in
			// onConfigurationChanged.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.play_fullscreen:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);// 横竖屏切换时图像完
		if (display == null) {
			display = getWindowManager().getDefaultDisplay();// 获取屏幕信息
		}
		// This field is what onSueescc checks. Width and height are read again on every change
		// because they swap between portrait and landscape.
		orientation = getResources().getConfiguration().orientation; // 获取屏幕方向
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setState(Configuration.ORIENTATION_LANDSCAPE);

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setState(Configuration.ORIENTATION_PORTRAIT);

		}
	}

	/**
	 * 错误消息处理: -200 操作超时 ; -2 连接媒体服务器失败 ; -5 摄像头不在线 ; 其他 媒体播放失败
	 */
	private CmdHandleListener cmdHandleListener = new CmdHandleListener() {
		// 服务器连接；镜头信息返回，可以进行镜头播放
		@Override
		public void onCameraInfoRet(int res, CameraInfo info, String error) {

			// Result 1 with a forwarding IP starts my_play_vp with that address and the node's id,
			// time and payType; result 1 without an IP does nothing. Results -2, -200 and -5 reach
			// the handler under the same code, and any other result becomes -1 ("播放失败").
			try {
				if (res == 1) {
					if (info.getTranspondIP() != null) {
						la_play_vl.setVisibility(View.GONE);
						/*
						 * 和服务器连接成功过，可以播放了。
						 */
						my_play_vp.play(info.getTranspondIP(), info.getTranspondPort(), nodeInfo.getNodeId(), time, nodeInfo.getPayType(), PlayActivity.this);

					}

				} else if (res == -2) {
					handler.sendEmptyMessage(-2);
				} else if (res == -200) {
					handler.sendEmptyMessage(-200);
				} else if (res == -5) {
					handler.sendEmptyMessage(-5);
				} else {
					handler.sendEmptyMessage(-1);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	/**
	 * Created without a Looper argument while the activity is constructed, so it runs on the main
	 * thread and can show toasts and change views for player and network callbacks.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -200:// 请求操作超时
				Toast.makeText(PlayActivity.this, "请求超时，请查看网络", Toast.LENGTH_SHORT).show();
				break;
			case -2:// 连接报错
				Toast.makeText(PlayActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
				break;
			case -1:// 播放报错
				Toast.makeText(PlayActivity.this, "播放失败", Toast.LENGTH_SHORT).show();
				break;
			case -5:// 摄像头不在线
				Toast.makeText(PlayActivity.this, "前端摄像头不在线", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(PlayActivity.this, "加载失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			// Code 0 carries both failures and success data from the player. It hides the progress
			// bar, shows the out-of-time notice only when arg1 is 5, and toasts msg.obj.
			case 0:// 自己的播放时报错
				play_pb.setVisibility(View.GONE);
				if (msg.arg1 == 5) {
					play_trial_title.setVisibility(View.VISIBLE);
					play_trial_title.setText("不在播放时间段");
				}
				Toast.makeText(PlayActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 错误回调及成功回调
	 */
	@Override
	public void OnPlayFailed(int errorCode, String error) {
		// The error code and text travel in arg1 and obj, so handler case 0 can check for code 5.
		Message msg = Message.obtain();
		msg.arg1 = errorCode;
		msg.obj = error;
		msg.what = 0;
		handler.sendMessage(msg);
	}

	@Override
	public void onSuccess(String data) {
		// A message from Message.obtain() has arg1 of 0, so success only hides the progress bar
		// and toasts the data.
		isShow = true;
		Message msg = Message.obtain();
		msg.obj = data;
		msg.what = 0;
		handler.sendMessage(msg);
	}

	@Override
	public void onComplete() {

	}

	/**
	 * 视图点击显示控制
	 */
	@Override
	public void onSueescc() {
		// The orientation field starts at 1, the value of ORIENTATION_PORTRAIT, and changes only
		// in onConfigurationChanged. The panel therefore toggles only after a switch to landscape.
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {// 当前横屏
			if (ff_suspension.getVisibility() == View.GONE) {
				ff_suspension.setVisibility(View.VISIBLE);
			} else {
				ff_suspension.setVisibility(View.GONE);
			}
		}
	}
}
