/*
 * Callback that hands one message object of any type over.
 */
package com.misanix.family.connector;

public interface MessageData
{
	public void msg_Data(Object data);
}
