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
	private onPopCloseListener listener;
	private static PopupWindow window;
	
	public static final PopupUtils getInstance(){
		return LazyHolder.INSTANCE;
	}
	@SuppressLint("InflateParams")
	public void load(Context context,int width,int height){
		view = LayoutInflater.from(context).inflate(R.layout.popup_icon, null);
		poputils_confirm = (TextView) view.findViewById(R.id.poputils_confirm);
		poputils_canner = (TextView) view.findViewById(R.id.poputils_canner);
		// Size comes from integer division of the passed dimensions; width 1080 and height 1920
		// give 810 by 384. The true flag makes the window focusable.
		window = new PopupWindow(view, width/4*3, height/5, true);
		window.setAnimationStyle(R.style.mystyle);
		poputils_canner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				window.setOnDismissListener(null);
				popupDismiss();
				listener.onNoClose();
			}
		});
		poputils_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				window.setOnDismissListener(null);
				popupDismiss();
				listener.onClose();
			}
		});
		
		// A dismissal by the back key or a touch outside reports onNoClose to the listener; the
		// buttons take this listener off first and report their own callback, once per tap.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				popupDismiss();
				listener.onNoClose();
			}
		});
	}
	public void popupDismiss(){
		if(window != null){
			window.dismiss();
		}
	}
	public void show(){
		window.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	/**
	 * Set this before the popup can be clicked or dismissed, because the handlers call the
	 * listener without a null check.
	 */
	public void setOnPopCloseListener(onPopCloseListener listener){
		this.listener = listener;
	}
	public interface onPopCloseListener {
		void onClose();
		void onNoClose();
	}
	 private static class LazyHolder {    
	        private static final PopupUtils INSTANCE = new PopupUtils();    
	 }
}
