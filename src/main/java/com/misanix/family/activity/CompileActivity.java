/*
 * Shows the members of one group chat in a grid, from a source chosen by intent extras. With type
 * 2 it passes itself to Connect.GroupMemberList and asks the server for the session's members.
 * Meanwhile it fills the grid from a reply cached in SharedPreferences or, when none is cached,
 * from the local member database. With index 1 it shows the single ChatLists passed in the intent.
 * Each successful path posts message 0, which the handler turns into hiding the progress bar and
 * creating or refreshing the adapter; onMemberList parses member replies and swaps them in on the
 * UI thread.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.misanix.family.R;
import com.misanix.family.adapter.CompileAdapter;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.bean.SocketAccept;
import com.misanix.family.connector.GroupMember;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.net.Connect;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊当前群成员
 * 
 */
@SuppressLint("HandlerLeak")
public class CompileActivity extends BaseActivity implements View.OnClickListener,
		GroupMember {
	private ImageView compile_back;
	private GridView compile_gv;
	private List<ChatLists> list;
	private CompileAdapter adapter;
	private GroupMemberList memberList;
	/**
	 * Starts as the ID extra and is overwritten by the session id of any successful member reply.
	 */
	private String sessionId;// 会话ID
	private ChatLists chatLists;
	// 声明组件
	private ProgressBar loading_process_dialog_progressBar;

	/**
	 * Message 0 is the only one handled. With an empty list it does nothing, so the progress bar
	 * stays and no adapter is made.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (list != null && list.size() != 0) {
					// 隐藏progress
					loading_process_dialog_progressBar.setVisibility(View.GONE);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						adapter = new CompileAdapter(CompileActivity.this, list);
						compile_gv.setAdapter(adapter);
					}
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compile);
		initview();
		initialize();
	}

	private void initialize() {
		memberList = SqlitUtils.getIntancet().initGroupMemberList(
				getApplicationContext());
		list = new ArrayList<ChatLists>();
		Intent intent = getIntent();
		// A missing extra reads as 1, so only an explicit 2 triggers the server request.
		int type = intent.getIntExtra("type", 1);// 判断是不是第一次进入
		list.clear();
		if (type == 2) {// 第一次进入从服务器请求数据
			sessionId = intent.getStringExtra("ID");
			initData();
		} else {
			// Any index other than 1 leaves the list empty and sends no message, so the grid is
			// never filled.
			int index = intent.getIntExtra("index", -1);
			if (index == 1) {// 已经在聊天界面请求过数据，直接使用传过来的数据
				chatLists = (ChatLists) intent.getSerializableExtra("str");
				showPassedMember();
			}
		}
	}

	private void showPassedMember() {
		clearChatList();
		// The grid then shows exactly one member, the one passed in.
		list.add(chatLists);
		handler.sendEmptyMessage(0);
	}

	/**
	 * 为防止添加数据的时候越加越多,所以先清空数据结构
	 */
	private void clearChatList() {
		if (list != null) {
			list.clear();
		} else {
			list = new ArrayList<ChatLists>();
		}
	}

	/**
	 * 从服务器请求数据
	 */
	private void initData() {
		try {
			Connect.GroupMemberList(this);
			// 从服务器请求群成员列表
			Connect.request_member(this, sessionId);
			// Reads the reply stored under compile_data. The empty-string default means none is
			// stored, and the else branch falls back to the local database for sessionId.
			String str = (String) SPUtils.get(this, "compile_data", "");
			if (!"".equals(str)) {
				// 清空列表
				clearChatList();
				SocketAccept socketAccept = (SocketAccept) GsonUtils
						.getInstance().analysis(str, SocketAccept.class);
				// An unsuccessful cached reply leaves the list cleared and sends no message.
				if (socketAccept.isSuccess()) {
					sessionId = socketAccept.getSessionId();
					for (int i = 0; i < socketAccept.getMembers().size(); i++) {
						ChatLists chatList = new ChatLists();
						if (socketAccept.getMembers().get(i).getPicturePath() != null) {
							chatList.setAuthorIcon(socketAccept.getMembers()
									.get(i).getPicturePath());
							// A member with a picture has it downloaded under a name made from the
							// uid plus "member" (uid 42 gives 42member), and the returned local
							// path is kept beside the remote one.
							String locality = HttpUtils.PictureDownload(
									socketAccept.getMembers().get(i)
											.getPicturePath(),
									socketAccept.getMembers().get(i).getUid()
											+ "member");
							chatList.setLocality(locality);
						}
						chatList
								.setAuthorId(socketAccept.getMembers().get(i)
										.getUid());
						chatList
								.setAuthorNick(socketAccept.getMembers().get(i)
										.getNick());
						chatList.setGroupId(socketAccept.getSessionId());
						chatList.setMobile(socketAccept.getMembers().get(i)
								.getMobile());
						chatList.setSign(socketAccept.getMembers().get(i)
								.getSign());
						chatList
								.setType(socketAccept.getMembers().get(i).getType());

						list.add(chatList);
						// 保存数据到本地
						memberList.Add(chatList);
					}
					handler.sendEmptyMessage(0);
				}
			} else {
				// 清空列表
				clearChatList();
				// Here the list object is replaced by the database result rather than filled in
				// place.
				list = memberList.selects(sessionId);// 得到数据
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			// 显示已取得的成员，服务器的回复随后会替换它们
			handler.sendEmptyMessage(0);
		}
	}

	private void initview() {
		loading_process_dialog_progressBar = (ProgressBar) findViewById(R.id.loading_process_dialog_progressBar);
		compile_gv = (GridView) findViewById(R.id.compile_gv);
		compile_back = (ImageView) findViewById(R.id.compile_back);
	}

	private void Listener() {
		compile_back.setOnClickListener(this);
		compile_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CompileActivity.this,
						UserDataActivity.class);
				// The whole ChatLists for the tapped cell is passed as the data extra.
				intent.putExtra("data", list.get(position));
				intent.putExtra("index", 1);// 判断是从哪个界面点击进来的
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Listeners are set on every resume, and setting them again replaces the previous ones.
		Listener();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			// Pending handler messages are dropped before finishing, so no queued refresh runs
			// after the screen closes.
			handler.removeCallbacksAndMessages(null);
			finish();
			break;
		default: // 默认处理事件
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.compile_back:
			handler.removeCallbacksAndMessages(null);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onMemberList(String json) {
		// This runs on the chat link's thread: the members are gathered here and put into list on
		// the UI thread, so the grid never reads list while it is half filled.
		final List<ChatLists> members = new ArrayList<ChatLists>();
		try {
			// A reply that fails to parse lands in the empty catch below, so the grid keeps what
			// it had.
			SocketAccept socketAccept = (SocketAccept) GsonUtils
					.getInstance().analysis(json, SocketAccept.class);
			if (socketAccept.isSuccess()) {
				sessionId = socketAccept.getSessionId();
				for (int i = 0; i < socketAccept.getMembers().size(); i++) {
					ChatLists chatList = new ChatLists();
					if (socketAccept.getMembers().get(i).getPicturePath() != null) {
						chatList.setAuthorIcon(socketAccept.getMembers().get(i)
								.getPicturePath());
						String locality = HttpUtils.PictureDownload(socketAccept
								.getMembers().get(i).getPicturePath(),
								socketAccept.getMembers().get(i).getUid() + "member");
						chatList.setLocality(locality);
					}
					chatList.setAuthorId(socketAccept.getMembers().get(i)
							.getUid());
					chatList.setAuthorNick(socketAccept.getMembers().get(i)
							.getNick());
					chatList.setGroupId(socketAccept.getSessionId());
					chatList
							.setMobile(socketAccept.getMembers().get(i).getMobile());
					chatList.setSign(socketAccept.getMembers().get(i).getSign());
					chatList
							.setType(socketAccept.getMembers().get(i).getType());

					members.add(chatList);
					// 保存数据到本地
					memberList.Add(chatList);
				}
				showMembers(members);
			} else {
				// A failed reply passes an empty list. That empties list, but since message 0
				// ignores an empty list, the progress bar is not hidden and the grid is not
				// refreshed.
				showMembers(members);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Filling the existing list in place keeps it the same object the adapter holds, so
	 * notifyDataSetChanged sees the new members. clearChatList only creates a new list if the
	 * field is null.
	 */
	private void showMembers(final List<ChatLists> members) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 清空列表
				clearChatList();
				list.addAll(members);
				handler.sendEmptyMessage(0);
			}
		});
	}

	@Override
	public void onSuccess(String id, int type) {

	}

	@Override
	public void onFailed(String id, int type) {

	}

}
