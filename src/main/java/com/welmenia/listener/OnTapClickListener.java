package com.welmenia.listener;

/**
 * 点击监听
 *
 */
public interface OnTapClickListener {

}
