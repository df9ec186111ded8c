package com.misanix.family.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.misanix.family.R;

public class PopupUtils {
	private static View view;
	private static TextView poputils_confirm;
	private static TextView poputils_canner;
	private onPopColseListener listener;
	private static PopupWindow windows;
	
	public static final PopupUtils getInstance(){
		return LazyHolder.chat_list;
	}
	@SuppressLint("InflateParams")
	public void load(Context context,int widths,int heights){
		view = LayoutInflater.from(context).inflate(R.layout.popup_icon, null);
		poputils_confirm = (TextView) view.findViewById(R.id.poputils_confirm);
		poputils_canner = (TextView) view.findViewById(R.id.poputils_canner);
		// Size comes from integer division of the passed dimensions; widths 1080 and heights 1920
		// give 810 by 384. The true flag makes the window focusable.
		windows = new PopupWindow(view, widths/4*3, heights/5, true);
		windows.setAnimationStyle(R.style.mystyle);
		poputils_canner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windows.setOnDismissListener(null);
				popupDismiss();
				listener.onNoColse();
			}
		});
		poputils_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				windows.setOnDismissListener(null);
				popupDismiss();
				listener.onColse();
			}
		});
		
		// A dismissal by the back key or a touch outside reports onNoColse to the listener; the
		// buttons take this listener off first and report their own callback, once per tap.
		windows.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				popupDismiss();
				listener.onNoColse();
			}
		});
	}
	public void popupDismiss(){
		if(windows != null){
			windows.dismiss();
		}
	}
	public void show(){
		windows.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	/**
	 * Set this before the popup can be clicked or dismissed, because the handlers call the
	 * listener without a null check.
	 */
	public void setTrialCloseListener(onPopColseListener listener){
		this.listener = listener;
	}
	public interface onPopColseListener {
		void onColse();
		void onNoColse();
	}
	 private static class LazyHolder {    
	        private static final PopupUtils chat_list = new PopupUtils();    
	 }
}
