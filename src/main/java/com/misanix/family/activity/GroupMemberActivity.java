/*
 * Shows one group's member list, a mute toggle and a popup that clears the group's chat history.
 * On each start, loadData empties list, passes this screen to Connect, requests the members for
 * groupId, fills list from the local member table and posts handler message 0. onMemberList later
 * parses the server reply on a worker thread, downloads each member picture and stores each
 * member, then replaces list on the UI thread and posts message 0 again. notifyData, reached only
 * through the handler, drops type "2" members, hides the progress bar and creates or refreshes the
 * adapter. The ignore field is shared by the toggle, the server callbacks and the chat intent
 * opened when a member is tapped.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.adapter.GroupMemberAdapter;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.ShowData;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.connector.GroupMember;
import com.misanix.family.dao.GroupChat;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.RecentlyMsg;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.net.Connect;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.PopupUtils;
import com.misanix.family.view.CircleImageView;
import com.misanix.family.view.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** 群成员界面 */
public class GroupMemberActivity extends BaseActivity implements View.OnClickListener,GroupMember {
	// 获取自定义控件
	private TextView group_member_close, group_member_classname,
			group_member_name, group_member_kindergarten;
	private ProgressBar group_member_progress;
	private ImageView group_member_nomsg, group_member_back;
	/**
	 * groupName must have the form "name(kindergarten)", because initialize splits it on the
	 * brackets.
	 */
	private String groupName, groupId;
	private CircleImageView group_member_icon;
	private MyListView my_msg_lv;
	// 群成员列表数据
	private List<ChatLists> list;
	private GroupMemberAdapter adapter;
	// 自定义弹窗对象
	private PopupUtils popup;
	// 屏幕宽、高及免打扰状态
	private int mScreenWidth, mScreenHeight, ignore = 0;
	/**
	 * This is the same attributes object for the whole screen: its alpha drops to 0.5 while the
	 * popup shows and returns to 1 in both close callbacks.
	 */
	private WindowManager.LayoutParams layoutParams;
	// 数据库类
	private GroupList groupList;

	/**
	 * Each parsed server member is written through this table; loadData reads the cached rows for
	 * groupId through its own SqlitUtils call.
	 */
	private GroupMemberList memberList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_menber);
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();// 手机屏幕的宽
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();// 手机屏幕的高
		layoutParams = getWindow().getAttributes();
		// initView has to run first, because initialize writes text and images into the views it
		// finds.
		initView();// 初始化组件
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are set again on every resume; each call replaces the earlier ones.
		Listener();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Pending refresh messages are dropped before finishing, so notifyData does not run on
			// a finished screen.
			handler.removeCallbacksAndMessages(null);
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the adapter makes the next notifyData build a new one and attach it to
		// my_msg_lv.
		adapter = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 添加事件
	private void Listener() {
		group_member_close.setOnClickListener(this);
		group_member_back.setOnClickListener(this);
		group_member_nomsg.setOnClickListener(this);
		// 点击事件
		my_msg_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 成员列表点击事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 切换到聊天界面
						Intent intent = new Intent(GroupMemberActivity.this,
								ChatActivity.class);
						intent.putExtra("type", "1");
						// position indexes list directly, which matches the rows because
						// notifyData removes filtered members from list itself before giving it to
						// the adapter.
						intent.putExtra("id", list.get(position).getAuthorId());
						intent.putExtra("icon", list.get(position).getAuthorIcon());
						intent.putExtra("Locality", list.get(position)
								.getLocality());
						intent.putExtra("name", list.get(position).getAuthorNick());
						// The chat screen receives the current mute state, either 0 or 1.
						intent.putExtra("ignore", ignore);
						intent.putExtra("className", groupName);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				});
	}

	// 初始化数据
	private void initialize() {
		list = new ArrayList<ChatLists>();
		Intent intent = getIntent();
		String groupClassName = intent.getStringExtra("groupClassName");
		groupId = intent.getStringExtra("groupId");
		String groupIcon = intent.getStringExtra("groupIcon");
		groupName = intent.getStringExtra("groupName");
		if (groupClassName != null) {
			group_member_classname.setText(groupClassName);
		}
		if (groupIcon != null) {
			ImageLoader.getInstance().displayImage(groupIcon, group_member_icon);
		}
		if (groupName != null) {
			// For "Tom(Sun)", name becomes ["Tom", "Sun)"], and splitting name[1] on ")" gives
			// ["Sun"]; a name without "(" would throw at name[1].
			String[] name = groupName.split("\\(");// 将名字跟幼儿园分开
			String[] kindergarten = name[1].split("\\)");
			group_member_name.setText(name[0]);
			group_member_kindergarten.setText(kindergarten[0]);
		}
		// Both tables come from the SqlitUtils singleton and are bound to the application context,
		// not to this activity.
		memberList = 
				SqlitUtils.getIntancet().initGroupMemberList(this.getApplicationContext());
		groupList = 
				  SqlitUtils.getIntancet().initGroupList(this.getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading in onStart means the members are fetched again each time the screen becomes
		// visible.
		loadData();
	}

	// 刷新适配器方法
	private void notifyData() throws Exception {
		// With no members, the progress bar stays visible and only an adapter that already exists
		// is refreshed.
		if (list == null || list.size() == 0) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				if("2".equals(list.get(i).getType())){// 去掉类型为2的成员
					list.remove(i);
					// Stepping back re-checks the slot that removal shifted into. For types
					// [1,2,2,1]: at i=1 the first "2" is removed and i returns to 0, then i=1
					// finds the second "2", leaving [1,1].
					i--;
				}
			}
			group_member_progress.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.switchData(list);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new GroupMemberAdapter(this);
				adapter.switchData(list);
				my_msg_lv.setAdapter(adapter);
			}
		}
	}

	// 获取群成员列表方法
	private void loadData() {
		// Clearing first keeps cached rows from being appended to the rows of an earlier load.
		clearChatList();
		Connect.GroupMemberList(this);
		Connect.request_member(this, groupId);
		// Only the first stored row's ignore value is used below.
		ArrayList<ShowData> select = groupList.select_ignore(groupId);
		List<ChatLists> group_list=SqlitUtils.getIntancet().initGroupMemberList(this.getApplicationContext()).selects(groupId);
		if(group_list!=null&&group_list.size()!=0){
			list.addAll(group_list);
			handler.sendEmptyMessage(0);
		}
		// With no stored row, the icon shows the unmuted image but ignore keeps its current value,
		// which is 0 on a fresh screen.
		if (select.size() != 0) {
			ignore = select.get(0).getIgnore();
			if (select.get(0).getIgnore() == 0) {
				group_member_nomsg
						.setImageResource(R.drawable.group_member_nomsg);
			} else {
				group_member_nomsg.setImageResource(R.drawable.group_member_msg);
			}
		} else {
			group_member_nomsg.setImageResource(R.drawable.group_member_msg);
		}
	}

	// 初始化控件
	private void initView() {
		group_member_progress = (ProgressBar) findViewById(R.id.group_member_progress);
		group_member_close = (TextView) findViewById(R.id.group_member_close);
		group_member_nomsg = (ImageView) findViewById(R.id.group_member_nomsg);
		group_member_back = (ImageView) findViewById(R.id.group_member_back);
		group_member_classname = (TextView) findViewById(R.id.group_member_classname);
		my_msg_lv = (MyListView) findViewById(R.id.my_msg_lv);
		group_member_icon = (CircleImageView) findViewById(R.id.group_member_icon);
		group_member_name = (TextView) findViewById(R.id.group_member_name);
		group_member_kindergarten = (TextView) findViewById(R.id.group_member_kindergarten);
	}

	// 清空接收到的list数据
	private void clearChatList() {
		if (list != null) {
			list.clear();
		}
	}

	// 刷新成员列表的Handler
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled; any other what value does nothing.
			switch (msg.what) {
			case 0:
				try {
					notifyData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};


	@Override
	public void onMemberList(final String json) {
		// Parsing and per-member picture downloads run off the UI thread. The members are gathered
		// here and put into list on the UI thread; views are refreshed only through handler message 0.
		new Thread(){
			public void run() {
				// Members are gathered in a local list so that list is changed only on the UI
				// thread.
				final List<ChatLists> members = new ArrayList<ChatLists>();
				try {
					SocketAccept analysis = 
							(SocketAccept)GsonUtils.getInstance().analysis(json, SocketAccept.class);
					if(analysis.isSuccess()){
						for (int i = 0; i < analysis.getMembers().size(); i++) {
							ChatLists lists = new ChatLists();
							if (analysis.getMembers().get(i).getPicturePath() != null) {
								lists.setAuthorIcon(analysis.getMembers().get(i).getPicturePath());
								// The picture is saved under the member uid plus "member", and the
								// returned local path becomes the Locality passed on to the chat
								// screen.
								String localityPath = 
										HttpUtils.PictureDownload(analysis.getMembers().get(i).getPicturePath(), 
												analysis.getMembers().get(i).getUid()+"member");
								lists.setLocality(localityPath);
							}
							lists.setAuthorId(analysis.getMembers().get(i).getUid());
							lists.setAuthorNick(analysis.getMembers().get(i).getNick());
							// Every member takes the reply's session id as its group id, not
							// groupId.
							lists.setGroupId(analysis.getSessionId());
							lists.setMobile(analysis.getMembers().get(i).getMobile());
							lists.setSign(analysis.getMembers().get(i).getSign());
							lists.setType(analysis.getMembers().get(i).getType());
							members.add(lists);
							memberList.Add(lists);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clearing and then adding replaces the cached rows with the
								// server rows instead of merging them.
								clearChatList();
								list.addAll(members);
								handler.sendEmptyMessage(0);
							}
						});
					}
					else{
						// A failed reply re-renders whatever list already holds.
						handler.sendEmptyMessage(0);	
					}
				} catch (Exception e) {
					// As the failure path: the cached rows stay on screen.
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_member_back:
			handler.removeCallbacksAndMessages(null);
			finish();
			break;
		case R.id.group_member_nomsg:
			// The icon and ignore flip before the request is sent; onSuccess or onFailed then set
			// both to the value the callback reports.
			if (ignore == 0) {
				ignore = 1;
				group_member_nomsg
						.setImageResource(R.drawable.group_member_msg);
				Connect.request_ignore(this, groupId, 1);
			} else {
				ignore = 0;
				group_member_nomsg
						.setImageResource(R.drawable.group_member_nomsg);
				Connect.request_ignore(this, groupId, 0);
			}
			break;
		case R.id.group_member_close:
			try {
				// The popup is a shared instance, loaded again with the screen size on each tap.
				popup = PopupUtils.getInstance();
				popup.load(this, mScreenWidth,
						mScreenHeight);
				popup.setOnPopCloseListener(new PopupUtils.onPopCloseListener() {

					@Override
					public void onNoClose() {
						layoutParams.alpha = 1f;
						getWindow().setAttributes(layoutParams);
					}

					@Override
					public void onClose() {
						layoutParams.alpha = 1f;
						getWindow().setAttributes(layoutParams);
						// The group's chat, which opened this screen, reloads the emptied history
						// when it comes back.
						boolean cleared = GroupChat.delete_id(groupId);
						if (cleared) {
							// Recent-message state is cleared only after the chat rows were
							// deleted.
							RecentlyMsg.close_context(groupId);
							Toast.makeText(GroupMemberActivity.this,
									"已清空聊天记录", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(GroupMemberActivity.this,
									"未清空聊天记录，稍后重试", Toast.LENGTH_SHORT).show();
						}

					}

				});
				// The window dims before the popup appears and is restored by either close
				// callback.
				layoutParams.alpha = 0.5f;
				getWindow().setAttributes(layoutParams);
				popup.show();
			} catch (Exception e) {

			}
			break;
		}
	}

	@Override
	public void onSuccess(String sessionId, int ignore) {
		// TextUtils.equals also treats two nulls as equal; replies for any other group are
		// ignored.
		if(TextUtils.equals(groupId, sessionId)){
			this.ignore = ignore;
			if (ignore == 0) {
				group_member_nomsg
						.setImageResource(R.drawable.group_member_nomsg);
			} else {
				group_member_nomsg.setImageResource(R.drawable.group_member_msg);
			}
		}
	}

	@Override
	public void onFailed(String sessionId, int ignore) {
		if(TextUtils.equals(groupId, sessionId)){
			// A failure applies the reported ignore value just as success does, so the icon
			// matches whatever state the callback reports.
			this.ignore = ignore;
			if (ignore == 0) {
				group_member_nomsg
						.setImageResource(R.drawable.group_member_nomsg);
			} else {
				group_member_nomsg.setImageResource(R.drawable.group_member_msg);
			}
		}
	}

}
