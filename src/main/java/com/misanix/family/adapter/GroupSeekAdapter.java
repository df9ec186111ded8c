package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.ChatLists;
import com.misanix.family.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/*
 *群聊查找Adapter 
 */
@SuppressLint("InflateParams")
public class GroupSeekAdapter extends BaseAdapter{
	private Context context;//上下文
	private List<ChatLists> list;//数据源
	private List<Integer> matchIndexes = new ArrayList<Integer>();//改变字体下标集合
	private String like;//查找的关键字
	private SpannableStringBuilder builder;
	/**
	 * Copies into the adapter's own list; the view is not refreshed here.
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
	/**
	 * Must be set to a non-empty keyword before the first row is bound, since highlight reads the
	 * position of its first character.
	 */
	public void setLike(String like) {
		this.like = like;
	}
	public GroupSeekAdapter(Context context) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.seek_lv_item, null);
			viewHolder.seek_lv_iv=(CircleImageView) convertView.findViewById(R.id.seek_lv_iv);
			viewHolder.seek_lv_tv=(TextView) convertView.findViewById(R.id.seek_lv_tv);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		if (list.size()==0||!(position<list.size())) {
		} else {
			ImageLoader.getInstance().displayImage(list.get(position).getAuthorIcon(), viewHolder.seek_lv_iv);
			viewHolder.seek_lv_tv.setText(highlight(list.get(position).getAuthorNick()));
		}
		return convertView;
	}
	//改变群聊名称中字体颜色
	public SpannableStringBuilder highlight(String str) {
		// Colours from the first keyword character's position to the last one's. For example, like
		// "ab" in "xaby" gives indexes 1 and 2 and colours 1 up to 3, that is "ab". Each character is
		// looked for after the one before it; if the first or the last is absent (-1) nothing is
		// coloured.
		builder = new SpannableStringBuilder(str);
		ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.GREEN);
		// The index list is a field shared between calls, so it is emptied before each name.
		matchIndexes.clear();
		for (int i = 0; i < like.length(); i++) {
			char ch = like.charAt(i);
			int start = str.indexOf(ch, i == 0 ? 0 : matchIndexes.get(i - 1) + 1);
			matchIndexes.add(start);
		}
		if (matchIndexes.get(0) >= 0 && matchIndexes.get(matchIndexes.size() - 1) >= matchIndexes.get(0)) {
			if (matchIndexes.size() == 1) {
				builder.setSpan(greenSpan, matchIndexes.get(0),
						matchIndexes.get(0) + 1,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			} else {
				if (matchIndexes.size() > 1) {
					builder.setSpan(greenSpan, matchIndexes.get(0),
							matchIndexes.get(matchIndexes.size() - 1) + 1,
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			return builder;
		}else {
			return builder;
		}
	}
	class ViewHolder{
		TextView seek_lv_tv;
		CircleImageView seek_lv_iv;
	}
}
