/*
 * Shows one gallery photo full size and lets the user toggle its selection and an original-image
 * option. newFragment stores the photo and its grid position in static fields, so the latest call
 * decides what any instance shows and which PhotoFragment.list entry it updates. Views are found
 * in onCreateView, the image and check state are applied in onStart, and click listeners are
 * attached in onResume. Selection lives in the Photos artwork flag, the count saved through
 * SPUtils under num, and the send button label on PhotoActivity.
 */
package com.misanix.family.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.misanix.family.R;
import com.misanix.family.activity.PhotoActivity;
import com.misanix.family.bean.Photos;
import com.misanix.family.utils.SPUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("InflateParams")
public class PhotoBigFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "PhotoBigFragment";
	private View view;
	private static int index;
	private LinearLayout photo_big_ll, photo_bottom;
	private static Photos photos;
	private ImageView photo_big_iv;
	private PhotoActivity activity;
	private RadioButton isClien, isCliens;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.photo_big_frag, null);
		initview();
		initialize();
		return view;
	}

	private void initialize() {
		activity = (PhotoActivity) getActivity();
	}

	@Override
	public void onStart() {
		// 设置数据
		setData();
		super.onStart();
	}

	private void setData() {
		ImageLoader.getInstance().displayImage(
				"file:///" + photos.getData(), photo_big_iv);
		if (photos.isArtwork()) {
			isCliens.setChecked(true);
		} else {
			isCliens.setChecked(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		listener();
	}

	private void listener() {
		photo_big_ll.setOnClickListener(this);
		photo_bottom.setOnClickListener(this);
	}

	private void initview() {
		photo_big_ll = (LinearLayout) view.findViewById(R.id.photo_big_ll);
		photo_bottom = (LinearLayout) view.findViewById(R.id.photo_bottom);
		photo_big_iv = (ImageView) view.findViewById(R.id.photo_big_iv);
		isClien = (RadioButton) view.findViewById(R.id.isClien);
		isCliens = (RadioButton) view.findViewById(R.id.isCliens);
	}

	public static PhotoBigFragment newFragment(Photos photo, int position) {
		index = position;
		photos = photo;
		return new PhotoBigFragment();
	}

	/**
	 * Converts bytes to megabytes by dividing by 1024 twice; 6291456 bytes gives 6.0.
	 */
	private float toMb(float bytes) {
		return bytes / 1024 / 1024;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_big_ll:
			int number = ((Integer) SPUtils.get(getActivity(), "num", 0)).intValue();
			// With the count at 9 or above only the toast runs, and no selection state changes.
			if (number >= 9) {
				Toast.makeText(activity, "一次只能选择九张", Toast.LENGTH_SHORT).show();
			} else {
				if (photos.isArtwork()) {
					isCliens.setChecked(false);
					// The count never goes below 0: with number 3 the label shows 2 of 9 and 2 is
					// saved, while with number 0 both stay at 0.
					if (number != 0) {
						activity.photo_send.setText("发送(" + (number - 1) + "/9)");
						SPUtils.put(activity, "num", number - 1);
					} else {
						activity.photo_send.setText("发送(0/9)");
						SPUtils.put(activity, "num", 0);
					}
					// The grid's entry at index is updated and the shared adapter refreshed so the
					// thumbnail grid shows the new state.
					PhotoFragment.list.get(index).setArtwork(false);
					PhotoFragment.adapter.notifyDataSetChanged();
				} else {
					if (number != 0) {
						activity.photo_send.setText("发送(" + (number + 1) + "/9)");
						SPUtils.put(activity, "num", number + 1);
					} else {
						SPUtils.put(activity, "num", 1);
						activity.photo_send.setText("发送(1/9)");
					}
					photos.setArtwork(true);
					PhotoFragment.list.get(index).setArtwork(true);
					PhotoFragment.adapter.notifyDataSetChanged();
					isCliens.setChecked(true);
				}
			}
			break;
		case R.id.photo_bottom:
			// getSize is parsed as an integer byte count, so a non-numeric size throws
			// NumberFormatException; 5242880 bytes or more is refused.
			if (toMb(Integer.parseInt(photos.getSize())) >= 5) {
				Toast.makeText(activity, "该图片大于5M,不能发送原图",
						Toast.LENGTH_SHORT).show();
			} else {
				if (!isClien.isChecked()) {
					isClien.setChecked(true);
				} else {
					isClien.setChecked(false);
				}
			}
			
		}
	}

}
