/*
 * Callback for incoming data by jid and type, and kicks.
 */
package com.misanix.family.connector;

public interface MpushData
{
	public void sendData(String jid, int type);

	public void onKick();
}
