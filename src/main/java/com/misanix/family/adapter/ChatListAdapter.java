/*
 * Adapter that shows each ChatLists item as a round avatar and a name, reading straight from the
 * caller's list, so changes to that list appear after notifyDataSetChanged. getView reuses rows
 * through a ViewHolder stored as the view's tag. getPositionForSection lets a side index bar jump
 * to the first item whose sort letter matches.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 群组列表Adapter：群头像和群名称，数据是调用者的 list 本身。
 */
@SuppressLint("InflateParams")
public class ChatListAdapter extends BaseAdapter {
	private Context context;
	private List<ChatLists> list;

	public ChatListAdapter(Context context, List<ChatLists> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_item, null);
			viewHolder.header = (CircleImageView) convertView.findViewById(R.id.header);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 有本地群头像用本地的，否则用网络地址
		if (list.get(position).getLocality() != null) {
			ImageLoader.getInstance().displayImage("file:///" + list.get(position).getLocality(), viewHolder.header);
		} else if (list.get(position).getAuthorIcon() != null) {
			ImageLoader.getInstance().displayImage(list.get(position).getAuthorIcon(), viewHolder.header);
		}
		// When both icon fields are null no image call is made, and the header keeps whatever it
		// showed before.
		viewHolder.name.setText(list.get(position).getAuthorNick());
		return convertView;
	}

	/** 某个首字母第一次出现的位置，没有时为 -1（侧边栏跳转用） */
	public int getPositionForSection(int section) {
		// Linear scan that returns the first match, so the list must already be sorted by sort
		// letter for the jump to land at a group's start. Every item scanned needs a non-empty
		// sortLetters. section is compared as a character code, e.g. 65 matches 'A'.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		CircleImageView header;
		TextView name;
	}
}
