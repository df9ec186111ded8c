/*
 * Panel of extra actions under the chat input, whose only wired button opens PhotoActivity. The
 * chosen pictures come back through the FirstEvent that PhotoActivity posts on EventBus, not as an
 * activity result.
 */
package com.misanix.family.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misanix.family.R;
import com.misanix.family.activity.PhotoActivity;

/**
 * 聊天页“+”面板：图片（打开相册选图）
 */
@SuppressLint("InflateParams")
public class FunctionFragment extends Fragment implements View.OnClickListener {
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent drops the layout root's size attributes.
		view = inflater.inflate(R.layout.fragment_function, null);
		view.findViewById(R.id.icon_chat_pic).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_chat_pic:
			// Plain startActivity is used, so there is no onActivityResult path to handle here.
			getActivity().startActivity(new Intent(getActivity(), PhotoActivity.class));
			break;
		}
	}
}
