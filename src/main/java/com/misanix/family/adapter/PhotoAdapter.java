/*
 * Shows local photos, each with a check button, so PhotoActivity can pick up to nine at once. Each
 * Photos entry holds its own selection in its artwork flag. The running count is kept in SPUtils
 * under "num" and mirrored in the activity's photo_send label as "发送(n/9)". The list is a static
 * field, so every instance shares it and each constructor call replaces it. The context passed in
 * must be a PhotoActivity, since the constructor casts it and reaches into its photo_send view.
 */
package com.misanix.family.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.activity.PhotoActivity;
import com.misanix.family.bean.Photos;
import com.misanix.family.utils.SPUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/*
 * 选择的图片的Adapter 
 */
@SuppressLint({ "InflateParams", "UseSparseArrays" })
public class PhotoAdapter extends BaseAdapter {
	private static final String TAG = "PhotoAdapter";
	private Context context;
	private PhotoActivity activity;
	public static List<Photos> list;

	public PhotoAdapter(Context context, List<Photos> list) {
		super();
		this.context = context;
		PhotoAdapter.list = list;
		activity = (PhotoActivity) context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_item, null);
			viewHolder.photo_ch = (ImageButton) convertView
					.findViewById(R.id.photo_ch);
			viewHolder.photo_iv = (ImageView) convertView
					.findViewById(R.id.photo_iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if ((list.size() == 0) || !(position < list.size())) {
		} else {
			// The check button's background is set from the flag on every bind, so a recycled row
			// never keeps another photo's state.
			if (list.get(position).isArtwork()==true) {// 判断是否选中
				viewHolder.photo_ch.setBackgroundResource(R.drawable.icon_check_blue);
			} else {
				viewHolder.photo_ch.setBackgroundResource(R.drawable.jy_jb_btn_off);
			}
			ImageLoader.getInstance().displayImage("file:///" + list.get(position).getData(), viewHolder.photo_iv);
			// Copied to a final local so the anonymous listener can update this row's button.
			final ViewHolder holder = viewHolder;
			//选择的图片
			viewHolder.photo_ch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count is read fresh from SPUtils on each tap, defaulting to 0, and is
					// not counted from the list.
					int num = (Integer) SPUtils.get(activity, "num", 0);
					// At nine or more the tap only shows the limit toast and changes nothing.
					if (num >= 9) {
						Toast.makeText(context, "一次只能选择九张",
								Toast.LENGTH_SHORT).show();
					} else {
						// 将选择的图片更改状态
						if (list.get(position).isArtwork()==false) {// 判断是否选中
							list.get(position).setArtwork(true);
							if (num == 0) {
								activity.photo_send.setText("发送(1/9)");
								SPUtils.put(activity, "num", 1);
							} else {
								// Example: with num 3, a new selection stores 4 and the label
								// reads "发送(4/9)".
								SPUtils.put(activity, "num", num + 1);
								activity.photo_send.setText("发送(" + (num + 1)
										+ "/9)");
							}
							holder.photo_ch
									.setBackgroundResource(R.drawable.icon_check_blue);
						} else {
							list.get(position).setArtwork(false);
							
							// A deselect at num 0 keeps 0, so the stored count never goes below
							// zero.
							if (num == 0) {
								SPUtils.put(activity, "num", 0);
								activity.photo_send.setText("发送(0/9)");
							} else {
								SPUtils.put(activity, "num", num - 1);
								activity.photo_send.setText("发送(" + (num - 1)
										+ "/9)");
							}
							holder.photo_ch
									.setBackgroundResource(R.drawable.jy_jb_btn_off);
						}
					}

				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		ImageView photo_iv;
		ImageButton photo_ch;
	}
}
