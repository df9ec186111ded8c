/*
 * Callback that receives one href string after a voice upload.
 */
package com.misanix.family.connector;

public interface UploadVoice
{
	public void upload_voice(String href);
}
