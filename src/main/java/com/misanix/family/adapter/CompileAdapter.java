/*
 * Adapter for a grid of chat members that shows each ChatLists item's avatar and nickname, reading
 * from the caller's own list. Rows are inflated from compile_item once and reused through a
 * ViewHolder kept in the view tag.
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
 * 聊天成员宫格Adapter：头像和昵称，数据是调用者的 list 本身。
 */
@SuppressLint("InflateParams")
public class CompileAdapter extends BaseAdapter {
	private Context context;
	private List<ChatLists> list;

	public CompileAdapter(Context context, List<ChatLists> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with a null parent means the layout root's size attributes are not applied
			// against the grid.
			convertView = LayoutInflater.from(context).inflate(R.layout.compile_item, null);
			viewHolder.compile_icon = (CircleImageView) convertView.findViewById(R.id.compile_icon);
			viewHolder.compile_name = (TextView) convertView.findViewById(R.id.compile_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Only the remote icon is used here; locality is not consulted, and a null icon leaves the
		// reused image unchanged.
		if (list.get(position).getAuthorIcon() != null) {
			ImageLoader.getInstance().displayImage(list.get(position).getAuthorIcon(), viewHolder.compile_icon);
		}
		viewHolder.compile_name.setText(list.get(position).getAuthorNick());
		return convertView;
	}

	class ViewHolder {
		CircleImageView compile_icon;
		TextView compile_name;
	}
}
