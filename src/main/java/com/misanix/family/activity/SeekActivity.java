/*
 * Searches the contacts and groups stored in the local database as the user types, showing matches
 * in a person list and a group list. Each text change calls seek, which refills sing_select and
 * group_select from the two tables, and isShow sets which sections are visible. setData then
 * removes repeated members and binds or refreshes the two adapters. Tapping a group opens
 * ChatActivity for it; tapping a person looks the member up again and opens UserDataActivity.
 * onCreate creates the lists and database objects, so seek and isShow depend on it having run
 * first.
 */
package com.misanix.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.adapter.GroupSeekAdapter;
import com.misanix.family.adapter.SeekAdapter;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.GroupMemberList;
import com.misanix.family.dao.SqlitUtils;

import java.util.ArrayList;

/**
 * 搜索界面，根据输入的文字搜索单人和群组
 */
public class SeekActivity extends BaseActivity implements View.OnClickListener {
	private ListView sing_lv;// 单人
	private ListView group_lv;// 群组
	private TextView seek_ti;// 搜索不到提示
	private ImageView seek_back;// 返回按钮
	private EditText seek_name;// 搜索输入框
	private SeekAdapter adapter;// 单人适配器
	private GroupSeekAdapter groupSeekAdapter;// 群组适配器
	private ArrayList<ChatLists> group_select;// 群数据
	private ArrayList<ChatLists> sing_select;// 单人数据
	private LinearLayout sing_ll;// 单人布局
	private LinearLayout group_ll;// 群组人布局
	private GroupList groupList;// 群组数据库对象
	private GroupMemberList memberList;// 单人数据库对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek);
		// 初始化控件
		initview();
		// 初始化一些数据
		initialize();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		// On the first start both lists are empty, so only the no-result hint is visible.
		isShow();
		super.onStart();
	}

	/**
	 * 按查询结果显示或隐藏控件，查询不到任何数据时提示没有内容
	 */
	private void isShow() {
		// 如果查询到了群数据就显示群控件
		if (group_select.size() != 0) {
			group_ll.setVisibility(View.VISIBLE);
		} else {
			group_ll.setVisibility(View.GONE);
		}
		if (sing_select.size() != 0) {
			sing_ll.setVisibility(View.VISIBLE);
		} else {
			sing_ll.setVisibility(View.GONE);
		}
		if (group_select.size() == 0 && sing_select.size() == 0) {
			seek_ti.setVisibility(View.VISIBLE);
		} else {
			seek_ti.setVisibility(View.GONE);
		}
	}

	/**
	 * 为单人群组设置数据，显示或空
	 */
	private void setData(String keyword) throws Exception {
		if (sing_select.size() != 0) {
			for (int i = 0; i < sing_select.size(); i++) {
				// Duplicates are rows of the same member (authorId) from different groups. Scanning
				// j from the end means a removal never shifts an index still to be checked. For
				// example, [a, b, a] becomes [a, b].
				for (int j = sing_select.size() - 1; j > i; j--) {
					if (sing_select.get(i).getAuthorId().equals(sing_select.get(j).getAuthorId())) {
						sing_select.remove(j);
					}
				}
			}
			// 单人数据不为空的话
			if (adapter != null) {
				adapter.setLike(keyword);
				adapter.switchData(sing_select);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new SeekAdapter(this);
				adapter.setLike(keyword);
				adapter.switchData(sing_select);
				sing_lv.setAdapter(adapter);
			}
		} else {
			sing_ll.setVisibility(View.GONE);
		}

		if (group_select.size() != 0) {
			if (groupSeekAdapter != null) {
				groupSeekAdapter.switchData(group_select);
				groupSeekAdapter.setLike(keyword);
				groupSeekAdapter.notifyDataSetChanged();
			} else {
				groupSeekAdapter = new GroupSeekAdapter(this);
				groupSeekAdapter.setLike(keyword);
				groupSeekAdapter.switchData(group_select);
				group_lv.setAdapter(groupSeekAdapter);
			}
		} else {
			group_ll.setVisibility(View.GONE);
		}

	}

	/**
	 * 启动搜索
	 */
	public void seek(String keyword) {
		// An empty keyword does not clear the lists; the old results stay in memory while both
		// sections are hidden.
		if (keyword.length() == 0 || "".equals(keyword)) {
			seek_ti.setVisibility(View.VISIBLE);
			sing_ll.setVisibility(View.GONE);
			group_ll.setVisibility(View.GONE);
		} else {
			if (sing_select != null)
				sing_select.clear();
			if (group_select != null)
				group_select.clear();
			// The click handlers index into these same lists, so a tap resolves against the latest
			// search.
			sing_select.addAll(memberList.select(keyword));
			group_select.addAll(groupList.selects(keyword));
			// isShow runs before duplicates are removed. Only the counts differ, and removing
			// duplicates never empties a non-empty list, so the visibility it picks still holds.
			isShow();
			try {
				// An exception from setData is printed and swallowed, so the adapters may be left
				// only partly updated.
				setData(keyword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onResume() {
		// Item listeners are set again on each resume, and each call replaces the one set before.
		listener();
		super.onResume();
	}

	/**
	 * 控件的监听
	 */
	private void listener() {
		// 群组点击的监听事件
		group_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SeekActivity.this, ChatActivity.class);
				// Group rows use authorId as the chat id and authorNick as the chat name.
				intent.putExtra("id", group_select.get(position).getAuthorId());
				intent.putExtra("type", "2");
				intent.putExtra("name", group_select.get(position).getAuthorNick());
				startActivity(intent);
			}
		});
		sing_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SeekActivity.this, UserDataActivity.class);
				intent.putExtra("index", 1);
				// The member is looked up again by authorId and the first match is sent; an empty
				// lookup makes get(0) throw.
				intent.putExtra("data",
						memberList.sing_select(sing_select.get(position).getAuthorId()).get(0));
				startActivity(intent);
			}
		});

		seek_back.setOnClickListener(this);
	}

	/**
	 * 初始化数据，初始化数据库
	 */
	private void initialize() {
		group_select = new ArrayList<ChatLists>();
		sing_select = new ArrayList<ChatLists>();
		// Both tables come from the SqlitUtils instance and use the application context rather
		// than this activity.
		groupList = SqlitUtils.getIntancet().initGroupList(getApplicationContext());
		memberList = SqlitUtils.getIntancet().initGroupMemberList(getApplicationContext());
	}

	/**
	 * 初始化控件
	 */
	private void initview() {
		sing_ll = (LinearLayout) findViewById(R.id.sing_ll);
		group_ll = (LinearLayout) findViewById(R.id.group_ll);
		group_lv = (ListView) findViewById(R.id.group_lv);
		seek_ti = (TextView) findViewById(R.id.seek_ti);
		sing_lv = (ListView) findViewById(R.id.sing_lv);
		seek_back = (ImageView) findViewById(R.id.seek_back);
		seek_name = (EditText) findViewById(R.id.seek_name);
		// 输入的文字变化时重新搜索
		seek_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit runs a full search, including deleting the text back to empty.
				seek(s.toString());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.seek_back:
			finish();
			break;
		}
	}
}
