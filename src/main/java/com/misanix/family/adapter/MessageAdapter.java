/*
 * Binds ShowData conversation entries to rows of the chat list, reusing recycled views through a
 * ViewHolder stored in each view's tag. Each row shows a relative time from TimeUtil.compare, an
 * avatar, the message text, the author nickname and an unread badge. It inflates the same row
 * layout as AllMsgAdapter but never binds the ignored-unread marker and has no ignore-flag
 * handling. The constructor keeps the caller's list reference, so the caller's changes are what
 * the adapter reads.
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
import com.misanix.family.bean.ShowData;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * MessageAdapter 聊天列表
 *
 */
@SuppressLint("InflateParams")
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<ShowData> list;

	public MessageAdapter(Context context, List<ShowData> list) {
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.msg_lv_items, null);
			viewHolder.msg_item_header = (CircleImageView) convertView
					.findViewById(R.id.msg_item_header);
			viewHolder.msg_item_msg = (TextView) convertView
					.findViewById(R.id.msg_item_msg);
			viewHolder.msg_item_time = (TextView) convertView
					.findViewById(R.id.msg_item_time);
			viewHolder.msg_item_name = (TextView) convertView
					.findViewById(R.id.msg_item_name);
			viewHolder.unread_msg = (TextView) convertView
					.findViewById(R.id.unread_msg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// An empty list or an out-of-range position returns the view unbound, so a recycled row
		// keeps its old contents.
		if ((list.size() == 0) || !(position < list.size())) {
		} else {
			// 设置时间
			viewHolder.msg_item_time.setText(TimeUtil.compare(list
					.get(position).getTimestamp()));
			// 设置circleimageview图片
			if (list.get(position).getwPicture() != null) {
				ImageLoader.getInstance().displayImage(
						"file:///" + list.get(position).getwPicture(),
						viewHolder.msg_item_header);
			} else {
				if (list.get(position).getAuthorIcon() != null) {
					ImageLoader.getInstance().displayImage(
							list.get(position).getAuthorIcon(),
							viewHolder.msg_item_header);
				} else {
					// A recycled row shows the default avatar, not the previous row's.
					ImageLoader.getInstance().cancelDisplayTask(viewHolder.msg_item_header);
					viewHolder.msg_item_header.setImageResource(R.drawable.user_default);
				}
			}
			// 设置消息
			if (list.get(position).getWord() != null) {
				viewHolder.msg_item_msg.setText(list.get(position).getWord());
			} else {
				// Cleared so a recycled row does not show the previous entry's message.
				viewHolder.msg_item_msg.setText("");
			}
			viewHolder.msg_item_name.setText(list.get(position).getAuthorNick());
			// 设置未读消息
			if (list.get(position).getNumber() != 0) {
				viewHolder.unread_msg.setVisibility(View.VISIBLE);
				// The count is shown in full with no cap: 150 shows "150", unlike the "99+" cap in
				// AllMsgAdapter.
				viewHolder.unread_msg.setText(list.get(position).getNumber()
						+ "");
			} else {
				// Zero unread hides the badge with GONE, so it also takes no space.
				viewHolder.unread_msg.setVisibility(View.GONE);

			}

		}
		return convertView;
	}

	class ViewHolder {
		TextView msg_item_time;
		TextView msg_item_msg;
		TextView msg_item_name;
		CircleImageView msg_item_header;
		TextView unread_msg;
	}
}
