/*
 * Lists every image in the device's external MediaStore in a grid and opens the tapped one through
 * PhotoActivity. The photo list and the adapter are public static fields, so PhotoBigFragment can
 * flip a photo's selection and refresh this grid. onStart reloads the list from the content
 * provider and builds the adapter only when none exists. onResume attaches the item click handler,
 * and onDestroy clears the adapter so the next instance binds a new one to its own GridView.
 */
package com.misanix.family.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.misanix.family.R;
import com.misanix.family.activity.PhotoActivity;
import com.misanix.family.adapter.PhotoAdapter;
import com.misanix.family.bean.Photos;

import java.util.ArrayList;
import java.util.List;

public class PhotoFragment extends Fragment {
	protected static final String TAG = "PhotoFragment";
	private View view;
	private GridView photo_gv;
	public static PhotoAdapter adapter;
	private Photos photos;
	public static List<Photos> list;
	private PhotoActivity activity;
	public static int num;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.photo_fragment, null);
		initview();

		list = new ArrayList<Photos>();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		/* 获得手机上所有图片信息并存入集合 */
		activity = (PhotoActivity) getActivity();
		loadPhotos();
		if (adapter == null) {
			adapter = new PhotoAdapter(getActivity(), list);
			photo_gv.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		super.onStart();
	}

	@Override
	public void onDestroy() {
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		listener();
		notifyAdapter();
		super.onResume();
	}

	private synchronized void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns PhotoAdapter's static list, not this fragment's list field.
	 */
	public List<Photos> getPhotos() {
		return PhotoAdapter.list;

	}

	private void listener() {
		photo_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				activity.index_switch(2, list.get(position), position);// 切换碎片
			}
		});
	}

	private List<Photos> loadPhotos() {
		if (list != null) {
			// Clearing in place keeps the list object the adapter already holds, so the
			// notifyDataSetChanged call in onStart shows the fresh rows.
			list.clear();
		}
		// 获得手机上的所有图片信息
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = getActivity().getContentResolver();
		Cursor cursor = contentResolver.query(uri, new String[] {
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME },
				null, null, null);
		// 将读取来的信息存入集合
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column indexes follow the projection order: DATA 0, SIZE 1, _ID 2, DISPLAY_NAME
				// 3. Each reload creates new entries with the flag false, so earlier selections
				// held in list are dropped.
				photos = new Photos(cursor.getString(2), cursor.getString(0),
						cursor.getString(1), cursor.getString(3), false);
				Log.e(TAG, photos.toString());
				list.add(photos);
			}
			cursor.close();
		}
		return list;
	}

	private void initview() {
		photo_gv = (GridView) view.findViewById(R.id.photo_gv);
	}
}
