/*
 * Single-person search adapter that adds nothing to GroupSeekAdapter and only passes the context
 * through.
 */
package com.misanix.family.adapter;

import android.content.Context;

/**
 * 单人查找Adapter：与群聊查找的 GroupSeekAdapter 相同（头像、昵称中的关键字变色）。
 */
public class SeekAdapter extends GroupSeekAdapter {

	public SeekAdapter(Context context) {
		super(context);
	}
}
