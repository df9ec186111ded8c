/*
 * Dialog with one text view; tapping it calls onDelete on the Context the dialog was built with.
 */
package com.misanix.family.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.misanix.family.R;

/**
 * 长按消息弹出的删除对话框；点"删除"回调宿主（实现 IDialogOnclickInterface 的 Activity）的 onDelete。
 */
public class MyDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private TextView my_delect;

	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after setContentView, so the lookup must come after it.
		setContentView(R.layout.layout_dialog);
		my_delect = (TextView) findViewById(R.id.my_delect);
		my_delect.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_delect:
			((IDialogOnclickInterface) context).onDelete();
			break;
		}
	}

	public interface IDialogOnclickInterface {
		void onDelete();
	}
}
