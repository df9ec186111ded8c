/*
 * Callback with a single no-argument method named onSueescc.
 */
package com.misanix.family.connector;

public interface VideoTitleGone
{
	public void onSueescc();
}
