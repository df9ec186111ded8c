/*
 * Callback with a notification string and a message object entry.
 */
package com.misanix.family.connector;

public interface LoginMessage
{
	public void Notifi_data(String data);

	public void Msg_Data(Object data);
}
