/*
 * Shows the locally stored group chats as a list sorted by the pinyin of each nickname, with a
 * letter side bar for jumping through it. onCreate binds the views before loading data, because
 * loading hands the adapter to the ListView found there. Rows come from the GroupList database
 * helper, get an upper-case initial or '#', are sorted with PinyinComparator and are shown through
 * ChatListAdapter. Tapping a row opens ChatActivity for that group, and the back key or back icon
 * closes the screen.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.adapter.ChatListAdapter;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.dao.GroupList;
import com.misanix.family.dao.SqlitUtils;
import com.misanix.family.transition.CharacterParser;
import com.misanix.family.transition.PinyinComparator;
import com.misanix.family.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 群组列表
 */
@SuppressLint("InflateParams")
public class ChatListActivity extends BaseActivity implements View.OnClickListener {
	private ImageView chat_list_back;
	private ListView lv;
	/**
	 * Rows shown by the list. loadData replaces this with the database result, so item clicks
	 * index into the sorted list.
	 */
	private List<ChatLists> list;
	/**
	 * Created only once there is at least one row, so it stays null while the database is empty.
	 */
	private ChatListAdapter adapter;
	private SideBar sideBar;
	private TextView dialog;
	private CharacterParser characterParser;// 拼音转换类
	private PinyinComparator pinyinComparator;// 用于对CharacterParser.getSpelling转换后的拼音进行排序的比较器类
	private GroupList groupList;// 获取数据库的实例

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		initview();
		initialize();
	}

	/**
	 * 初始化
	 */
	private void initialize() {
		list = new ArrayList<ChatLists>();// 设置为空的时候的数据结构
		pinyinComparator = new PinyinComparator();// 根据拼音排序

		characterParser = CharacterParser.getInstance();// 汉字转拼音

		groupList = SqlitUtils.getIntancet().initGroupList(
				getApplicationContext());// 获取数据库的实例
		loadData();// 加载群组数据
	}

	/**
	 * When the database returns no rows, nothing is shown or refreshed. Otherwise the rows get
	 * sort letters and are sorted before the adapter is created or told to redraw.
	 */
	private void loadData() {
		list.clear();
		list = groupList.selects();// 得到数据
		if (list.size() != 0) {
			list = filledData(list);// 根据自动填充的排序方法取出数据
			Collections.sort(list, pinyinComparator);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new ChatListAdapter(this, list);// 加载数据
				lv.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onResume() {
		Listener();
		super.onResume();
	}

	/**
	 * 初始化监听事件
	 */
	private void Listener() {
		chat_list_back.setOnClickListener(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ChatListActivity.this,
						ChatActivity.class);
				// The click position maps straight into list because the adapter is built from
				// that same sorted list. The type extra is the string "2", not an int.
				intent.putExtra("id", list.get(position).getAuthorId());
				intent.putExtra("type", "2");
				intent.putExtra("icon", list.get(position).getAuthorIcon());
				intent.putExtra("Locality", list.get(position).getLocality());
				intent.putExtra("name", list.get(position).getAuthorNick());
				startActivity(intent);
			}
		});
	}

	/**
	 * 把取出来的数据转换成首字母 为数据添加拼音首字母
	 * 
	 * @param select
	 */
	@SuppressLint("DefaultLocale")
	private List<ChatLists> filledData(List<ChatLists> select) {
		for (int i = 0; i < select.size(); i++) {
			String pinyin = characterParser.getSpelling(select.get(i)
					.getAuthorNick());
			// Only the first character of the spelling counts. A spelling of zhangsan gives Z,
			// while one starting with a digit, such as 3abc, gives 3, which fails the [A-Z] test
			// and falls back to #.
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				select.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				select.get(i).setSortLetters("#");
			}
		}
		return select;
	}

	private void initview() {
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		chat_list_back = (ImageView) findViewById(R.id.chat_list_back);
		lv = (ListView) findViewById(R.id.chat_list_lv);
		sideBar.setTextView(dialog);
		// 点击字母，列表跳到该字母第一次出现的位置
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// With no adapter (no rows), or no row under the touched letter, the index is -1
				// and the list stays where it is.
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					lv.setSelection(position);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		pinyinComparator = null;
		list.clear();
		list = null;
		adapter = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back finishes the screen and reports the key as handled. Every other key goes to the
		// default handling, and its result is returned.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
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
		case R.id.chat_list_back:
			finish();
			break;
		default:
			break;
		}
	}
}
