/*
 * Lists cameras with their name, today's open hours and a cached snapshot thumbnail. The open
 * hours come from TimeUtil.play_time applied to the camera's open times. The thumbnail is a JPEG
 * kept on external storage under a name built from the camera signature, scaled through ZoomImage
 * before display. The list is a public field held by reference, so callers can change it directly.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.bean.CameraList;
import com.misanix.family.bean.Time;
import com.misanix.family.utils.TimeUtil;
import com.misanix.family.utils.ZoomImage;

import java.io.File;
import java.util.ArrayList;

/*
 *视频列表的Adapter 
 */
@SuppressLint({ "InflateParams", "ResourceAsColor" })
public class PlayListAdapter extends BaseAdapter {
	private static final String TAG = "PlayListAdapter";
	private Context context;
	public ArrayList<CameraList.Cameras> list;

	public PlayListAdapter(Context context, ArrayList<CameraList.Cameras> list) {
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
					R.layout.play_list_items, null);
			viewHolder.play_list_item_bitamp = (ImageView) convertView
					.findViewById(R.id.play_list_item_bitamp);
			viewHolder.play_list_item_name = (TextView) convertView
					.findViewById(R.id.play_list_item_name);
			viewHolder.play_list_item_time = (TextView) convertView
					.findViewById(R.id.play_list_item_time);
			viewHolder.play_list_fl = (FrameLayout) convertView
					.findViewById(R.id.play_list_fl);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Unlike the other adapters, no size guard comes before binding, so the position must be
		// valid for the list.
		viewHolder.play_list_item_name.setText(list.get(position)
				.getCameraName());
		Time openTime = TimeUtil.play_time(context,
				list.get(position).getOpenTimes());
		// Both branches set the same text, so the label depends only on whether a start time
		// exists. With one it reads "开放时间：start-end"; without one it shows the closed-for-today
		// message.
		if ("当前不在视频开放时段".equals(openTime.getIsPlay())) {
			if (openTime.getStart_time()!=null) {
				viewHolder.play_list_item_time.setText("开放时间："
						+ openTime.getStart_time() + "-"
						+ openTime.getEnd_time());
			}else {
				viewHolder.play_list_item_time.setText("今日开放时间已结束");
			}
		} else {
			if (openTime.getStart_time()!=null) {
				viewHolder.play_list_item_time.setText("开放时间："
						+ openTime.getStart_time() + "-"
						+ openTime.getEnd_time());
			}else {
				viewHolder.play_list_item_time.setText("今日开放时间已结束");
			}
		}

		// Any exception while loading the thumbnail is logged under TAG, and the row is returned
		// with its name and time already bound.
		try {
			// The path is the external storage root plus "DDWX/.nomedia/", the signature and
			// ".jpg"; for example, signature "cam1" gives root/DDWX/.nomedia/cam1.jpg.
			File jpegFile = new File(Environment.getExternalStorageDirectory(),
					"DDWX/.nomedia/" + list.get(position).getCameraSignature()
							+ ".jpg");
			if (jpegFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(jpegFile
						.getAbsolutePath());// 缓存图片的路径
				viewHolder.play_list_item_bitamp.setImageBitmap(ZoomImage
						.getInstance().big(bitmap));

			} else {
				// Resource id 0 clears the image, so a recycled row does not show another camera's
				// thumbnail.
				viewHolder.play_list_item_bitamp.setImageResource(0);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return convertView;
	}

	public void stop() {
	}

	class ViewHolder {
		ImageView play_list_item_bitamp;
		TextView play_list_item_name;
		TextView play_list_item_time;
		FrameLayout play_list_fl;
	}
}
