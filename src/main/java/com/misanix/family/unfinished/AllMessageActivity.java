package com.misanix.family.unfinished;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.activity.BaseActivity;
import com.misanix.family.activity.ChatActivity;
import com.misanix.family.adapter.AllMsgAdapter;
import com.misanix.family.bean.MessageNumberEvent;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.connector.MessageData;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.model.MessageDataPackaging;
import com.misanix.family.net.Connect;
import com.misanix.family.transition.CharacterParser;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.MyDialog;
import com.misanix.family.utils.SPUtils;
import com.misanix.family.view.MyListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AllMessageActivity extends BaseActivity implements View.OnClickListener, MessageData,
		MyDialog.IDialogOnclickInterface {
	private static final String TAG = "AllMessageActivity";
	private Intent intent;
	private MyListView  my_msg_mlv;
	private List<ShowData> list;// 显示信息源
	private AllMsgAdapter adapter;
	private CharacterParser characterParser;//将汉字转化为拼音
	private String userId;//用户Id
	private TextView invite_unread_msg,apply_unread_msg,like_unread_msg,apply_context,invite_context,like_context;
	private int index=0;//长按下标
	private ImageView all_msg_back;//返回键
	private MyDialog myDialog;
	private RelativeLayout all_msg_apply,all_msg_invite,all_msg_like;
	private RecentlyMsg recentlyMsg;//最近联系人
	private MessageDataPackaging dataPackaging;//解析信息
	private GroupList groupList;//群数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_message);
		EventBus.getDefault().register(this);//订阅消息数更新事件
		initView();
		initialize();
	}
	/**
	 * 初始化
	 */
	private void initialize() {
		myDialog=new MyDialog(this,R.style.MyDialogStyle);
		dataPackaging=new MessageDataPackaging();
		list = new ArrayList<ShowData>();	
		characterParser=CharacterParser.getInstance();//将汉字转化成拼音，方便排序
		recentlyMsg = SqlitUtils.getIntancet().initRecentlyMsg(getApplicationContext());//最近联系人
		Connect.MsgBack(this);//初始化
		groupList=SqlitUtils.getIntancet().initGroupList(getApplicationContext());
	}

	@Override
	protected void onStart() {
		setData();	
		super.onStart();
	}

	/**
	 * 获取最近联系人
	 */
	private void setData() {
		list.clear();
		list.addAll(recentlyMsg.select());//查询数据
		   if (list.size()!=0) {  
			   handler.sendEmptyMessage(0);  
		   }          
	}

	/**
	 * 为ListView填充数据
	 */
	@SuppressLint("DefaultLocale")
	private List<ShowData> filledData(List<ShowData> select) {
		for (int i = 0; i < select.size(); i++) {			
			//汉字转成拼音
			String pinyin = characterParser.getSpelling(select.get(i).getAuthorNick());//转换为拼音
			String sortString = pinyin.substring(0, 1).toUpperCase();
			//正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				select.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				select.get(i).setSortLetters("#");
			}
		}
		return select;
	}

	/**
	 * 信息更新
	 */
	@SuppressWarnings("deprecation")
	private void contextNotify() {
		if (list.size()!=0) {
			if (adapter!=null) {
				adapter.notifyDataSetChanged();
			}else {
				adapter = new AllMsgAdapter(this,list);
				my_msg_mlv.setAdapter(adapter);

			}
		}
		EventBus.getDefault().post(new MessageNumberEvent(TAG));//修改更新标识
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//判断按键是否返回键
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SPUtils.put(this, "isSave", TAG);//界面状态
		
		Listener();
		//红点
		isShow();
	}

	@Override
	protected void onPause() {
		SPUtils.put(this, "isSave", "");//退出界面后，重置状态
		handler.removeCallbacksAndMessages(null);//移除handler消息队列
		EventBus.getDefault().post(new MessageNumberEvent(TAG));//修改更新标识
		super.onPause();
	}

	

	//接收消息数更新事件
	public void onEventMainThread(MessageNumberEvent event) {
		if (event.getTAG()!=null) {
			Log.i(TAG,event.getTAG());
		}
		isShow();
	}
	 //赞，邀请，请求加群红点显示
		public void isShow() {
			//用户信息
			userId=(String)SPUtils.get(this, "client", "");
			int likeCount=(Integer)SPUtils.get(this,userId+ "all_msg_like",0);
			int inviteCount=(Integer)SPUtils.get(this,userId+ "all_msg_invite",0);
			int applyCount=(Integer)SPUtils.get(this,userId+ "all_msg_apply",0);
			//逻辑判断
			if (likeCount==0) {
				like_context.setVisibility(View.INVISIBLE);
				like_unread_msg.setVisibility(View.INVISIBLE);
			}else {
				like_context.setVisibility(View.VISIBLE);
				like_unread_msg.setVisibility(View.VISIBLE);
				if (likeCount>99) {
					like_unread_msg.setText("99+");
				}else {
					like_unread_msg.setText(""+likeCount);
				}
			}
			if (inviteCount==0) {
				invite_context.setVisibility(View.INVISIBLE);
				invite_unread_msg.setVisibility(View.INVISIBLE);
			}else {
				invite_context.setVisibility(View.VISIBLE);
				invite_unread_msg.setVisibility(View.VISIBLE);
				if (inviteCount>99) {
					invite_unread_msg.setText("99+");
				}else {
					invite_unread_msg.setText(""+inviteCount);
				}
			}
			if (applyCount==0) {
				apply_context.setVisibility(View.INVISIBLE);
				apply_unread_msg.setVisibility(View.INVISIBLE);
			}else {
				apply_context.setVisibility(View.VISIBLE);
				apply_unread_msg.setVisibility(View.VISIBLE);
				if (applyCount>99) {
					apply_unread_msg.setText("99+");
				}else {
					apply_unread_msg.setText(""+applyCount);
				}
			}
		}

	/**
	 * 初始化控件
	 */
	private void initView() {
		apply_context=(TextView)findViewById(R.id.apply_context);//红点
		invite_context=(TextView)findViewById(R.id.invite_context);
		like_context=(TextView)findViewById(R.id.like_context);
		like_unread_msg=(TextView)findViewById(R.id.like_unread_msg);//赞
		invite_unread_msg=(TextView)findViewById(R.id.invite_unread_msg);//邀请
		apply_unread_msg=(TextView)findViewById(R.id.apply_unread_msg);//加群		
		all_msg_back=(ImageView)findViewById(R.id.all_msg_back);//返回键	
		my_msg_mlv=(MyListView)findViewById(R.id.my_msg_lv);	
		all_msg_like=(RelativeLayout)findViewById(R.id.all_msg_like);//赞			
		all_msg_apply=(RelativeLayout)findViewById(R.id.all_msg_apply);//加群	
		all_msg_invite=(RelativeLayout)findViewById(R.id.all_msg_invite);//邀请
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				contextNotify();	
				break;
			}

		};
	};
	/**
	 * 监听器
	 */
	private void Listener() {
		all_msg_back.setOnClickListener(this);
		all_msg_like.setOnClickListener(this);
		all_msg_apply.setOnClickListener(this);
		all_msg_invite.setOnClickListener(this);
		
	    my_msg_mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				list.get(position).setNumber(0);//先将小红点点掉，然后添加数据
				recentlyMsg.up_number(list.get(position));//更新最近列表未读数
				Intent intent=new Intent(AllMessageActivity.this, ChatActivity.class);
				intent.putExtra("type", list.get(position).getAuthorType());
				intent.putExtra("id", list.get(position).getAuthorId());
				intent.putExtra("name",list.get(position).getAuthorNick());
				intent.putExtra("className",list.get(position).getClassName());//所在群名称
				intent.putExtra("ignore",list.get(position).getIgnore());//是否设置免打扰
				intent.putExtra("Locality", list.get(position).getwPicture());//群背景
				intent.putExtra("icon",list.get(position).getAuthorIcon());	//头像地址			    				
				startActivity(intent);//进入聊天页面
			}
		});
	    my_msg_mlv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				index=position;//记录position下标
				//对话框相关参数
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				DisplayMetrics dm = new DisplayMetrics();
				Display display = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高  
				display.getMetrics(dm);
				WindowManager.LayoutParams param = myDialog.getWindow()
						.getAttributes();  //获取对话框当前的参数值  
					param.gravity = Gravity.BOTTOM;
					param.y = display.getHeight() - location[1];

					myDialog.getWindow().setAttributes(param);
					myDialog.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog
					myDialog.show();//显示dialog
				return true;
			}
		});
	}
    /**
     * 长按事件 删除
     */
	@SuppressWarnings("deprecation")
	@Override
	public void onDelete() {
		myDialog.dismiss();
		recentlyMsg.delete_msg(list.get(index).getAuthorId());//数据库数据更新
		list.remove(index);
		adapter.notifyDataSetChanged();//APP端栏位处更新

	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_msg_back://返回键
			handler.removeCallbacksAndMessages(null);
			finish();
			break;
		case R.id.all_msg_like://详情进入链接（赞）
			SPUtils.put(this, userId+ "all_msg_like",0);
			intent=new Intent(this, WebViewProviderActivity.class);
			intent.putExtra("startUrl", "file:///android_asset/widget/html/my/comment_list.html");
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.all_msg_apply://详情进入链接（加群）
			
			intent=new Intent(this, WebViewProviderActivity.class);
			intent.putExtra("startUrl", "file:///android_asset/widget/html/my/feedback.html");
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			SPUtils.put(this, userId+ "all_msg_apply",0);
			break;
			
		case R.id.all_msg_invite://详情进入链接（邀请）
			SPUtils.put(this, userId+ "all_msg_invite",0);
			intent=new Intent(this, WebViewProviderActivity.class);
			intent.putExtra("startUrl", "file:///android_asset/widget/html/my/inviteNews.html");
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		}
	}
	
	/**
	 * 判断是否包含当前uid
	 * @param data
	 */
	public void isContains(final ShowData data){
		// msg_Data calls this on the chat link's thread; list is the ListView's, so it changes on the UI thread.
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
		int found=0,at=0,number=0;
		for (int j = 0; j < list.size(); j++) {
			if (data.getAuthorId().equals(list.get(j).getAuthorId())&&data.getAuthorType().equals(list.get(j).getAuthorType())) {
				found++;
				at=j;
				break;
			}
		}
		if (found!=0) {			
			number=list.get(at).getNumber();//获取列表未读条数			
			int unread=data.getNumber();//获取当前未读条数
			if (unread==0) {
				number=0;
			}else {
				number=number+unread;
			}
			
			data.setNumber(number);
			try {
				if (list.get(at).getClassName()!=null) {
					data.setClassName(list.get(at).getClassName());//所在群名称
					data.setIgnore(list.get(at).getIgnore());//是否设置免打扰
				}
			} catch (Exception e) {
			}
			list.remove(at);//先删除，在添加，并置顶		
			list.add(0, data);						
			recentlyMsg.up_number(data);//更新最近联系人未读数
			handler.sendEmptyMessage(0);//通知UI更新
		}else {
			ArrayList<ShowData> select_ignore = groupList.select_ignore(data.getAuthorId());
			if (select_ignore.size()!=0) {
				data.setClassName(select_ignore.get(0).getClassName());//群名称
				data.setIgnore(select_ignore.get(0).getIgnore());//是否设置免打扰
			}
			list.add(0, data);						
			recentlyMsg.add(data);//添加到列表中
			handler.sendEmptyMessage(0);//通知UI更新
		}
		}
		});
	}

		@SuppressWarnings("unused")
		@Override
		public void msg_Data(Object object) {
			try {
				//当前界面状态
				String activity=(String)SPUtils.get(this, "isSave", "");
				if (!"LoginActivity".equals(activity)) {
					//当前用户的id
					String chatUserId=(String)SPUtils.get(this, "ChatUserId", "");//当前用户的id
					SocketAccept fromJson = (SocketAccept) GsonUtils.getInstance().analysis(object.toString(), SocketAccept.class);
					if (fromJson.isSuccess()) {//判断状态码
						switch (fromJson.getType()) {
						case 5:
							String msg_num_id=(String)SPUtils.get(this, "msg_num_id","");//聊天对象id
							SPUtils.put(this, "maxStreamIndex",fromJson.getResult().getMaxStreamIndex());//流序列号
							ArrayList<SocketAccept.Result.Streams> streams = fromJson.getResult().getStreams();
							for (int i = 0; i < streams.size(); i++) {
								switch (streams.get(i).getType()) {
								case 1://个人消息
									//判断是否是当前用户
									long singleAuthorId = streams.get(i).getData().get(0).getAuthorId();//作者id
									if (singleAuthorId!=Integer.parseInt(chatUserId)) {
										for (int j = 0; j < streams.get(i).getData().size(); j++) {
											ShowData showData = new ShowData();
											if ("ChatActivity".equals(activity)) {
												showData.setNumber(0);//重置未读
											}else {

												if (!"".equals(msg_num_id)) {
													if (streams.get(i).getThirdId()==Long.parseLong(msg_num_id)) {
														showData.setNumber(0);//重置未读
													}else {
														showData.setNumber(1);//设置未读
													}
												}else {
													showData.setNumber(1);
												}
											}
											
											//判断是否包含图标
											if (streams.get(i).getThirdIcon()!=null) {
												showData.setAuthorIcon(streams.get(i).getThirdIcon());//图片下载地址
												//图片下载，本地存储
												String locality=HttpUtils.PictureDownload(streams.get(i).getThirdIcon(), streams.get(i).getThirdId()+"msg_sign");
												showData.setLocality(locality);
											}
											showData=dataPackaging.ShowDataPackaging(showData, streams, i, "1",j);
											isContains(showData);
										}
									}
									break;									
								case 2://群聊
									//判断是否是当前用户
									long groupAuthorId = streams.get(i).getData().get(0).getAuthorId();//作者id
									if (groupAuthorId!=Integer.parseInt(chatUserId)) {
										for (int j = 0; j < streams.get(i).getData().size(); j++) {
											ShowData showData = new ShowData();
											if ("ChatActivity".equals(activity)) {
												showData.setNumber(0);//重置未读
											}else {
												if (!"".equals(msg_num_id)) {
													if (streams.get(i).getThirdId()==Long.parseLong(msg_num_id)) {
														showData.setNumber(0);//重置未读
													}else {
														showData.setNumber(1);//设置未读
													}
												}else {													
													showData.setNumber(1);
												}
											}
											
											//判断是否包含图标
											if (streams.get(i).getThirdIcon()!=null) {
												showData.setAuthorIcon(streams.get(i).getThirdIcon());//图片下载地址
												//图片下载，本地存储
												String locality=HttpUtils.PictureDownload(streams.get(i).getThirdIcon(), streams.get(i).getThirdId()+"msg_sign");
												showData.setLocality(locality);
											}
											showData=dataPackaging.ShowDataPackaging(showData, streams, i, "2",j);
											isContains(showData);
										}
									}
									break;
								}
							}
							break;

						}
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "msg_Data", e);
				handler.sendEmptyMessage(0);//通知UI更新
			}

		}
		
		@Override
		protected void onDestroy() {
			handler.removeCallbacksAndMessages(null);
			EventBus.getDefault().unregister(this);//解除订阅者
			super.onDestroy();
		}
}
