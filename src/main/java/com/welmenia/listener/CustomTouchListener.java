/*
 * Callbacks for horizontal swipes on the picture, one for each direction.
 */
package com.welmenia.listener;

/**
 * 画面左右滑动监听
 *
 */
public interface CustomTouchListener {

	public void onRightSlide();

	public void onLeftSlide();
}
