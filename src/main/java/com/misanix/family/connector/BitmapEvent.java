/*
 * EventBus payload that hands one Bitmap reference from the poster to its subscribers.
 */
package com.misanix.family.connector;

import android.graphics.Bitmap;

/**
 * EventBus 事件：带回一张摄像头画面
 */
public class BitmapEvent {

	private Bitmap bitmap;

	public BitmapEvent(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
