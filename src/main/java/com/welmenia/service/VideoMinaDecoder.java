package com.welmenia.service;

import com.welmenia.pojo.ProtocolData;
import com.welmenia.security.CRSAsecure;
import com.welmenia.utility.GlobalValue;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class VideoMinaDecoder extends CumulativeProtocolDecoder {
	private CRSAsecure mCRSAsecure = new CRSAsecure();
	private int MAX_LENGTH = 500 * 1024;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput output) throws Exception {
		// Locking on the class serialises decoding across all decoder instances and sessions.
		synchronized(VideoMinaDecoder.class)
		{
			boolean bDecrypt = true;
			boolean ret = true;
			// Must match the little-endian order the encoder writes.
			in.order(ByteOrder.LITTLE_ENDIAN);
			// True only once the 4-byte prefix and the whole body are buffered. A prefix above
			// MAX_LENGTH makes MINA throw instead.
			if(in.prefixedDataAvailable(4, MAX_LENGTH))
			{
				// The length covers the type byte, the payload and the trailing byte, so the
				// payload is length - 2 bytes.
				int length = in.getInt();
				if(length < 2)
				{
					// 长度不足以容纳类型与包尾,丢弃该包
					in.skip(length);
					return true;
				}
				byte type = in.get();
				byte[] bytes = new byte[length - 2];
				in.get(bytes);
				
				// The trailing byte is consumed without being checked.
				in.get();
				
				// 类型1、2的包不解密
				if(type == 0x01 || type == 0x02)
					bDecrypt = false;
				
				if(bDecrypt && GlobalValue.getInstance().isEncode()
						&& GlobalValue.getInstance().isGreetingOK())
				{
					String privateKey = GlobalValue.getInstance().getPrivateKey();
					bytes = mCRSAsecure.decrypt(privateKey, false, bytes);
				}
				
				ProtocolData data = new ProtocolData();
				data.setnType(type);
				data.setBuf(bytes);
				output.write(data);
			}
			else
			{
				// Returning false makes the cumulative decoder keep the bytes and wait for more.
				ret = false;
			}

			return ret;
		}
	}

}
