/*
 * Frames each outgoing byte array as a 4-byte little-endian length, a type byte, the payload and a
 * zero trailing byte, which is the layout VideoMinaDecoder reads. When GlobalValue has encoding
 * on, the payload is encrypted with the public key once the greeting is done; before that it is
 * sent unencrypted with type GREETING.
 */
package com.welmenia.service;

import com.welmenia.security.CRSAsecure;
import com.welmenia.utility.GlobalValue;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class VideoMinaEncoder extends ProtocolEncoderAdapter 
{
	/**
	 * Reassigned on every encode call before it is written.
	 */
	private byte type = 0; 	// 包类型
	private byte end = 0;  	// 包尾
	private byte GREETING = 0x10; 
	private CRSAsecure crsAsecure = new CRSAsecure();
	
	public VideoMinaEncoder(byte type, byte encrypt) 
	{
	}
	
	@Override
	public void encode(IoSession session, Object message,ProtocolEncoderOutput output) throws Exception  
	{
		byte[] sendArray = (byte[])message;
		
		if(GlobalValue.getInstance().isEncode())
		{
			if(GlobalValue.getInstance().isGreetingOK())
			{
				type = 0;
				sendArray = crsAsecure.encrypt(GlobalValue.getInstance().getPublicKey(), true, sendArray);
			}
			else
			{
				type = GREETING;
			}
		}
		else
		{
			type = 0;
		}
		IoBuffer buffer = IoBuffer.allocate(4 + 2 + sendArray.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// A 10-byte payload writes 12 here, in a 16-byte buffer; flip then sets the limit to 16
		// for output.
		buffer.putInt(sendArray.length + 2);		// 类型、数据与包尾的长度
		buffer.put(type); 
		buffer.put(sendArray);
		buffer.put(end);
		buffer.flip();
		output.write(buffer);
	}

}
