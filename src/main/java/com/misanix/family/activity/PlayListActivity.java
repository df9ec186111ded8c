/*
 * Shows the cameras the signed-in user can watch. It loads the list from the server and picks
 * which hint, error or list to display. The handler drives each load: message 1 starts loadData on
 * a background thread, which posts message 2 with the reply or message 3 on failure. dataSuccess
 * parses the reply into cameraList and videoListData, and dealErrorStatus chooses the screen state
 * from the server's state code before setAdapter binds the rows. A row tap builds a NodeInfo from
 * the shared cameraList and diffDays and opens PlayActivity; loads start on create, on restart and
 * on pull-to-refresh.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.adapter.PlayListAdapter;
import com.misanix.family.bean.CameraList;
import com.misanix.family.bean.NodeInfo;
import com.misanix.family.connector.BitmapEvent;
import com.misanix.family.unfinished.WebViewProviderActivity;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.NetUtils;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.view.CircularImage;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 视频点播列表
 */
@SuppressLint({ "InflateParams", "HandlerLeak", "ResourceAsColor" })
public class PlayListActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = PlayListActivity.class.getSimpleName();
	private PlayListAdapter adapter;
	private ListView play_list_lv;
	private ImageView play_list_null;
	private RelativeLayout paly_list_trial;
	private TextView play_list_errer;
	private TextView play_list_hint;
	private Button play_list_but_trial;
	private ImageView play_back;
	private CircularImage iv_head;
	private TextView tv_phone;
	private TextView tv_contacts;
	private ImageView play_trade_detail;
	// Static and -1 until a row is tapped; it then holds the raw list position of the last tapped
	// row.
	public static int index = -1;
	// dataSuccess clears and refills this list in place rather than replacing it, and setAdapter
	// builds the adapter over it once, so later loads only ask the adapter to refresh.
	public ArrayList<CameraList.Cameras> videoListData;
	// The last parsed server reply. The row click handler reads its trial flag, end, state and pay
	// type, so it must be set before any row exists to be tapped.
	private CameraList cameraList;
	// Days left until cameraList.getEnd(). Only state codes 1 and -40 set it; any other state
	// keeps the earlier value, which starts at 0.
	private int diffDays;
	private String cameraId;
	public static Bitmap bitmap;
	public PullToRefreshListView pullVideoList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_list);
		View header = LayoutInflater.from(this).inflate(R.layout.header, null);
		videoListData = new ArrayList<CameraList.Cameras>();
		initView(header);// 初始化控件
		// The handler runs message 1 on the main thread and starts the network thread from there,
		// so onCreate returns without waiting for the list.
		handler.sendEmptyMessage(1);// 加载视频点播列表
	}

	/**事件总线接收bitmap
	 */
	public void onEventMainThread(BitmapEvent bean) {
		bitmap = bean.getBitmap();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 在页面的Activity中，添加按键监听
			// Queued messages are dropped first, so a pending load result cannot reach the views
			// after finish.
			handler.removeCallbacksAndMessages(null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Reads the student id and token saved in SPUtils and requests the play list with them; a null
	// reply counts as failure just like an exception.
	private void loadData() throws Exception {
		try {
			// 获取用户id
			String studentId = (String) SPUtils.get(PlayListActivity.this,
					"StudentId", "");
			String token = (String) SPUtils.get(PlayListActivity.this, "Token",
					"");
			// 请求播放列表接口
			String playList = HttpUtils.PlayList(DDWXUrl.linkman_contacts,
					token, studentId);
			if (playList != null) {
				Message msg = Message.obtain();
				msg.obj = playList;
				msg.what = 2;
				// loadData runs on its own thread, so the reply goes through the queue as message 2
				// and dataSuccess runs on the UI thread. Failure goes through the queue as message 3.
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(3);
			}
		} catch (Exception e) {
			// Every exception is caught here and shown as a failed load (message 3).
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * 网络出现问题或后台服务器没有返回数据时，显示失败提示
	 */
	private void dataFailed() {
		// The error image and text are made visible together only when the image is hidden; if the
		// image already shows, the text keeps its visibility and only its message is replaced.
		if (play_list_null.getVisibility() == View.GONE) {
			play_list_null.setVisibility(View.VISIBLE);
			play_list_errer.setVisibility(View.VISIBLE);
		}
		play_list_but_trial.setVisibility(View.GONE);
		paly_list_trial.setVisibility(View.GONE);
		pullVideoList.setVisibility(View.GONE);
		play_list_errer.setText("获取播放列表失败");
	}

	/**
	 * 从服务器获取数据成功，解析并刷新界面
	 */
	private void dataSuccess(String playList) {
		// A reply that does not parse gives null and leads to the empty-list message below. A
		// parsed reply with no cameras still goes through dealErrorStatus, with an empty list.
		cameraList = (CameraList) GsonUtils.getInstance().analysis(playList,
				CameraList.class);
		if (cameraList != null) {
			if (videoListData != null) {
				videoListData.clear();
			} else {
				videoListData = new ArrayList<CameraList.Cameras>();
			}
			if (cameraList.getCameras() != null) {
				videoListData.addAll(cameraList.getCameras());
			}
			// The service end value is stored under trialDay in SPUtils before the state code is
			// handled.
			SPUtils.put(this, "trialDay", cameraList.getEnd());
			dealErrorStatus(cameraList.getState());
		} else {
			if (play_list_null.getVisibility() == View.GONE) {
				play_list_null.setVisibility(View.VISIBLE);
				play_list_errer.setVisibility(View.VISIBLE);
			}
			paly_list_trial.setVisibility(View.GONE);
			pullVideoList.setVisibility(View.GONE);
			play_list_errer.setText("获取播放列表为空");
		}
	}

	private void gotoPlayActivity(NodeInfo nodeInfo) {
		Intent intent = new Intent(this, PlayActivity.class);
		intent.putExtra("nodeInfo", nodeInfo);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Redraws the rows from the current videoListData when coming back to this screen.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置竖屏
		// Listeners and pull labels are set again on each resume, and each setter replaces the
		// listener set before.
		listener();
		pullVideoList.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
		pullVideoList.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		pullVideoList.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
		super.onResume();
	}

	@Override
	protected void onRestart() {
		try {
			// Coming back to this screen from another activity reloads the list through message 1.
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onRestart();
	}

	/**
	 * 处理错误码
	 */
	private void dealErrorStatus(int state) {
		// A state code other than 1, -28, -49 or -40 changes no views and sends no message 0.
		switch (state) {
		case 1:// 视频服务未到期
			diffDays = TimeUtil.getInstance().diffDay(
					System.currentTimeMillis(), cameraList.getEnd());
			// 如果视频正常的情况下， 显示剩余天数
			play_list_but_trial.setVisibility(View.GONE);
			paly_list_trial.setVisibility(View.GONE);
			// The hint changes only in the last week. For example, diffDays 5 gives the
			// five-days-left text, 0 or less gives the expired text, and 8 or more leaves the hint
			// as it was.
			if (diffDays <= 7) {
				if (diffDays > 0) {
					play_list_hint.setText("视频还有" + diffDays + "天到期，请及时联系幼儿园续费");
				} else {
					play_list_hint.setText("视频已到期，请及时联系幼儿园续费");
				}
			}
			setAdapter();
			break;
		case -28:// 如果没有开通视频
		case -49:// 视频权限被停用
			// With no cameras only the contact message shows and no stop-refresh message is sent.
			// With cameras the list stays usable, and the trial bar shows why the service is
			// limited.
			if (videoListData == null || videoListData.size() == 0) {
				// 当前账户没有摄像头：要去园方开通
				paly_list_trial.setVisibility(View.GONE);
				play_list_null.setVisibility(View.VISIBLE);
				play_list_errer.setVisibility(View.VISIBLE);
				play_list_errer.setText("当前账号没有摄像头,请联系园方开通");
			} else {
				paly_list_trial.setVisibility(View.VISIBLE);
				if (state == -49) {// 权限被关闭
					play_list_hint.setText("您的视频权限已停用");
				} else {// 未开通视频权限
					play_list_hint.setText("未开通视频服务");
				}
				setAdapter();
			}
			break;
		case -40:// 当前身份是试用身份
			diffDays = TimeUtil.getInstance().diffDay(
					System.currentTimeMillis(), cameraList.getEnd());
			// diffDays is computed here as well, so a tapped camera can pass the remaining trial
			// days to PlayActivity.
			paly_list_trial.setVisibility(View.VISIBLE);
			play_list_but_trial.setVisibility(View.GONE);
			play_list_hint.setText("未开通视频服务,试用中");
			setAdapter();
			break;
		}
	}

	/** 适配器的绑定和显示 */
	private void setAdapter() {
		// Every branch sends message 0, so a pull-to-refresh begun in onRefresh stops its spinner
		// here once data has been handled.
		if (videoListData != null && videoListData.size() != 0) {
			// 有摄像头数据时隐藏错误提示
			if (play_list_null.getVisibility() == View.VISIBLE) {
				play_list_null.setVisibility(View.GONE);
				play_list_errer.setVisibility(View.GONE);
			}
			pullVideoList.setVisibility(View.VISIBLE);
			if (adapter != null) {
				handler.sendEmptyMessage(0);
				adapter.notifyDataSetChanged();
			} else {
				handler.sendEmptyMessage(0);
				adapter = new PlayListAdapter(PlayListActivity.this,
						videoListData);
				play_list_lv.setAdapter(adapter);
			}
		} else {
			handler.sendEmptyMessage(0);// 需要停止刷新
			play_list_errer.setVisibility(View.VISIBLE);
			play_list_null.setVisibility(View.VISIBLE);
			pullVideoList.setVisibility(View.GONE);
			play_list_lv.setVisibility(View.GONE);
			play_list_errer.setText("当前账号没有摄像头");
		}
	}

	private void listener() {
		play_trade_detail.setOnClickListener(this);
		play_list_but_trial.setOnClickListener(this);
		play_back.setOnClickListener(this);
		tv_contacts.setOnClickListener(this);
		tv_phone.setOnClickListener(this);
		iv_head.setOnClickListener(this);
		pullVideoList.setOnRefreshListener(onRefreshListener);
		play_list_lv.setOnItemClickListener(onItemClickListener);
	}

	private void initView(View header) {
		play_trade_detail = (ImageView) findViewById(R.id.play_trade_detail);
		play_list_hint = (TextView) findViewById(R.id.play_list_hint);
		play_list_but_trial = (Button) findViewById(R.id.play_list_but_trial);
		paly_list_trial = (RelativeLayout) findViewById(R.id.paly_list_trial);
		play_list_errer = (TextView) findViewById(R.id.play_list_errer);
		play_list_null = (ImageView) findViewById(R.id.play_list_null);
		play_back = (ImageView) findViewById(R.id.play_back);
		pullVideoList = (PullToRefreshListView) findViewById(R.id.plv_videolist);
		iv_head = (CircularImage) header.findViewById(R.id.iv_head);
		tv_phone = (TextView) header.findViewById(R.id.tv_phone);
		tv_contacts = (TextView) header.findViewById(R.id.tv_contacts);
		play_list_lv = pullVideoList.getRefreshableView();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		if (isFinishing()) {
			onDestroy();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_back:
			handler.removeCallbacksAndMessages(null);
			finish();
			break;

		case R.id.play_trade_detail:
			Intent intent = new Intent(PlayListActivity.this,
					WebViewProviderActivity.class);
			// 点击点播模块的购买按钮打开购买列表
			intent.putExtra("startUrl",
					"file:///android_asset/widget/html/buyVideo/buyVideo.html");
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		}
	}

	// The handler is created while the activity is constructed on the main thread, so every
	// message runs on the UI thread; message 1 starts loadData on a thread of its own. Codes: 0 stop
	// refresh, 1 load, 2 parse, 3 failure, 4 to 6 toasts.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pullVideoList.onRefreshComplete();
				break;
			case 1:// 获取服务器数据
				// Each request gets a new thread. If message 1 arrives again before a load
				// finishes, both loads run and each posts its own result.
				new Thread() {
					@Override
					public void run() {
						try {
							loadData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				break;
			case 2:// 解析数据，刷新界面
				// msg.obj is the reply string, which loadData only sends as message 2 when it is
				// not null.
				dataSuccess(msg.obj.toString());
				break;
			case 3:// 数据加载失败
				dataFailed();
				break;
			case 4:
				Toast.makeText(PlayListActivity.this, "当前不在视频开放时段", Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				Toast.makeText(PlayListActivity.this, "你当前网络不佳，请检查网络", Toast.LENGTH_SHORT)
						.show();
				break;
			case 6:
				Toast.makeText(PlayListActivity.this, "您正在使用非wifi网路，播放将产生流量费用", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/*** listview的item的点击事件的监听 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				if (videoListData == null || videoListData.size() == 0) {
					return;
				}
				String networkType = NetUtils
						.GetNetworkType(PlayListActivity.this);
				// The mobile-data warning is only a toast; playback still goes ahead on any
				// network type.
				if (!"WIFI".equals(networkType)) {
					handler.sendEmptyMessage(6);
				}
				// index keeps the raw list position, which is one more than the camera's index in
				// videoListData.
				index = position;
				// TimeUtil.play_time judges the camera's open times. Only the closed-hours text
				// blocks playback, with toast 4.
				if ("当前不在视频开放时段".equals(TimeUtil.play_time(
						PlayListActivity.this,
						videoListData.get(position - 1).getOpenTimes())
						.getIsPlay())) {
					handler.sendEmptyMessage(4);
				}else {
					// 有转发服务器地址时，带上地址和端口
					if(videoListData.get(position - 1).getTransIp() != null && !"".equals(videoListData.get(position - 1).getTransIp())){
						cameraId = videoListData.get(position - 1).getCameraSignature();
						NodeInfo nodeInfo = new NodeInfo();
						nodeInfo.setTrial(cameraList.isTry());
						nodeInfo.setTrialDay(diffDays);
						nodeInfo.setEnd(cameraList.getEnd());
						nodeInfo.setState(cameraList.getState());
						nodeInfo.setNodeId(cameraId);
						nodeInfo.setLA(true);
						nodeInfo.setNodeName(videoListData.get(position - 1).getCameraName());
						nodeInfo.setPayType(cameraList.getPayType());
						nodeInfo.setOpenTime(videoListData.get(position - 1).getOpenTimes());
						nodeInfo.setsMediaIP(videoListData.get(position - 1).getTransIp());
						nodeInfo.setnMediaPort(Integer.valueOf(videoListData.get(position - 1).getTransPort()));
						gotoPlayActivity(nodeInfo);
					}else{// 没有转发服务器地址
						// Without a relay address the same fields are sent except IP and port, and
						// LA is false.
						NodeInfo nodeInfo = new NodeInfo();
						nodeInfo.setTrial(cameraList.isTry());
						nodeInfo.setTrialDay(diffDays);
						nodeInfo.setEnd(cameraList.getEnd());
						nodeInfo.setState(cameraList.getState());
						nodeInfo.setPayType(cameraList.getPayType());
						nodeInfo.setLA(false);
						cameraId = videoListData.get(position - 1).getCameraSignature();
						nodeInfo.setNodeName(videoListData.get(position - 1).getCameraName());
						nodeInfo.setOpenTime(videoListData.get(position - 1).getOpenTimes());
						nodeInfo.setNodeId(cameraId);
						gotoPlayActivity(nodeInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/***
	 * 下拉刷新的监听
	 */
	PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			try {
				String networkType = NetUtils
						.GetNetworkType(PlayListActivity.this);
				// An empty network type means there is no connection, so the refresh stops, the
				// network toast is shown and nothing is reloaded.
				if ("".equals(networkType)) {
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(5);
				} else {
					handler.sendEmptyMessage(1);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
