/*
 * Adapter that draws each Videos item as a plain TextView cell, with no layout file, showing its
 * display name and its file size in megabytes.
 */
package com.misanix.family.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misanix.family.bean.Videos;

import java.util.List;

/*
 * 手机视频列表（VedioActivity 的 GridView）：每格显示视频名和大小
 */
public class VideoAdapter extends BaseAdapter {
	private Context context;
	private List<Videos> list;

	public VideoAdapter(Context context, List<Videos> list) {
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
		// Cells are bare TextViews, so a reused convertView can be cast directly; styling is
		// applied only when a new cell is made.
		TextView item = (TextView) convertView;
		if (item == null) {
			item = new TextView(context);
			// Children of a list or grid take AbsListView.LayoutParams; the height is a fixed 240
			// pixels.
			item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
			item.setGravity(Gravity.CENTER);
			item.setBackgroundColor(0xFF37474F);
			item.setTextColor(0xFFFFFFFF);
		}
		Videos video = list.get(position);
		String size = "";
		try {
			// Size is stored as a byte string: 5242880 bytes gives 5242880 / 1048576 = 5.0 and
			// prints as 5.0M. A null or non-numeric size leaves the text empty, and the decimal
			// separator follows the default locale.
			size = String.format("%.1fM", Long.parseLong(video.getSize()) / 1048576f);
		} catch (Exception e) {
		}
		item.setText(video.getDisplayName() + "\n" + size);
		return item;
	}
}
