/*
 * Binds group members to rows showing a role icon, an avatar, a nickname and a call button that
 * dials the member's mobile number. The list starts null and is filled only by switchData, so
 * switchData must run before the adapter is attached, because getCount reads the list's size.
 * switchData copies the given entries into the adapter's own list instead of keeping the caller's
 * reference. Row binding runs inside a try block, so any exception while binding leaves the row as
 * it was.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
	private Context context;
	public List<ChatLists> list;

	/**
	 * Clears and refills in place, so anything holding this.list sees the new entries. It does not
	 * call notifyDataSetChanged, so the caller must.
	 */
	public void switchData(List<ChatLists> list) {
		if (this.list != null) {
			this.list.clear();
			this.list.addAll(list);
		} else {
			this.list = new ArrayList<ChatLists>();
			this.list.addAll(list);
		}
	}

	public GroupMemberAdapter(Context context) {
		super();
		this.context = context;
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_member_item, null);
			viewHolder.group_member_item_icon = (CircleImageView) convertView
					.findViewById(R.id.group_member_item_icon);
			viewHolder.group_member_role = (ImageView) convertView
					.findViewById(R.id.group_member_role);
			viewHolder.group_member_item_name = (TextView) convertView
					.findViewById(R.id.group_member_item_name);
			viewHolder.group_member_telephone = (ImageView) convertView
					.findViewById(R.id.group_member_telephone);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			if ((list.size() == 0) || !(position < list.size())) {
			} else {
				// "0".equals is null-safe: type "0" gets the parent icon, and any other value,
				// null included, gets the teacher icon.
				if ("0".equals(list.get(position).getType())) {// 家长
					viewHolder.group_member_role
							.setImageResource(R.drawable.group_member_parent);
					
				} else {
					viewHolder.group_member_role
							.setImageResource(R.drawable.group_member_teacher);
				}
				if (list.get(position).getAuthorIcon() != null) {
					ImageLoader.getInstance().displayImage(
							list.get(position).getAuthorIcon(),
							viewHolder.group_member_item_icon);
				}
				viewHolder.group_member_telephone
						.setImageResource(R.drawable.group_member_telephone);
				viewHolder.group_member_item_name.setText(list.get(position)
						.getAuthorNick());
				/**
				 * 设置拨打电话
				 */
				viewHolder.group_member_telephone
						.setOnClickListener(new View.OnClickListener() {

							// The listener reads list.get(position) when tapped, so it uses
							// whatever entry sits at that position then, not at bind time.
							@Override
							public void onClick(View v) {
								try {
									// 获取电话号码
									if (list.get(position).getMobile() != null) {
										// ACTION_CALL places the call without a dialer screen and
										// needs the CALL_PHONE permission. A SecurityException or
										// any other failure lands in the catch and shows the
										// failure toast.
										Intent intent = new Intent(
												Intent.ACTION_CALL);// 直接拨出无界面
										Uri uri = Uri.parse("tel:" + list.get(position).getMobile());
										intent.setData(uri);
										context.startActivity(intent);
									} else {
										Toast.makeText(context, "电话号码为空",
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									Toast.makeText(context, "拨打电话失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}

		} catch (Exception e) {
		}
		return convertView;
	}

	class ViewHolder {
		CircleImageView group_member_item_icon;
		ImageView group_member_role;
		TextView group_member_item_name;
		ImageView group_member_telephone;
	}
}
