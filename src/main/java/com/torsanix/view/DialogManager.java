/*
 * Drives a recording prompt dialog through its states. showDialog builds and shows a new Dialog
 * and caches its icon, voice-level and label views. recording, cancel and tooShort then swap the
 * icon and text, and updateLevel swaps the voice-level image. Every state method does nothing
 * unless the dialog exists and is showing, so calls before showDialog or after dismiss are
 * ignored.
 */
package com.torsanix.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.family.R;

/**
 * 录音时的提示框：录音中（音量 1..7）、上划取消、时间过短
 */
public class DialogManager {

	private Dialog mDialog;
	private ImageView mIcon;
	private ImageView mVoice;
	private TextView mLabel;
	private Context mContext;

	/**
	 * updateLevel reads this array at index level - 1, so level must be 1 to 7: level 3 picks
	 * levels[2], which is v3.
	 */
	private static final int[] levels = {R.drawable.v1, R.drawable.v2, R.drawable.v3, R.drawable.v4,
			R.drawable.v5, R.drawable.v6, R.drawable.v7};

	public void showDialog(Context context) {
		mContext = context;
		mDialog = new Dialog(mContext, R.style.Theme_audioDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_manager, null);
		mDialog.setContentView(view);
		mIcon = (ImageView) view.findViewById(R.id.dialog_icon);
		mVoice = (ImageView) view.findViewById(R.id.dialog_voice);
		mLabel = (TextView) view.findViewById(R.id.recorder_dialogtext);
		mDialog.show();
	}

	public void recording() {
		if (mDialog != null && mDialog.isShowing()) {
			mIcon.setVisibility(View.VISIBLE);
			mVoice.setVisibility(View.VISIBLE);
			mLabel.setVisibility(View.VISIBLE);
			mIcon.setImageResource(R.drawable.recorder);
			mLabel.setText(R.string.shouzhishanghua);
		}
	}

	public void cancel() {
		if (mDialog != null && mDialog.isShowing()) {
			mIcon.setVisibility(View.VISIBLE);
			// In the cancel and too-short states the voice-level image is hidden, so updateLevel
			// still changes its image but nothing is seen.
			mVoice.setVisibility(View.GONE);
			mLabel.setVisibility(View.VISIBLE);
			mIcon.setImageResource(R.drawable.cancel);
			mLabel.setText(R.string.want_to_cancle);
		}
	}

	public void tooShort() {
		if (mDialog != null && mDialog.isShowing()) {
			mIcon.setVisibility(View.VISIBLE);
			mVoice.setVisibility(View.GONE);
			mLabel.setVisibility(View.VISIBLE);
			mIcon.setImageResource(R.drawable.voice_to_short);
			mLabel.setText(R.string.tooshort);
		}
	}

	public void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			// Clearing the reference makes every state method's guard fail until showDialog builds
			// a new dialog.
			mDialog = null;
		}
	}

	// level 1..7
	public void updateLevel(int level) {
		if (mDialog != null && mDialog.isShowing()) {
			mVoice.setImageResource(levels[level - 1]);
		}
	}
}
