/*
 * Splits a MINA byte stream into UTF-8 strings, each framed by a 4-byte big-endian length.
 */
package com.misanix.family.net;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MinaDecoders extends CumulativeProtocolDecoder{
	private int MAX_LENGTH = 1024 * 50000;
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		in.order(ByteOrder.BIG_ENDIAN);
		 
		// True only when the length and the whole body are buffered; a length above MAX_LENGTH
		// (51,200,000 bytes) throws.
		if (in.prefixedDataAvailable(4, MAX_LENGTH)) {
			// 读取头四个字节，确定包体长度;  
            int len = in.getInt();  
                // 读取包体长度  
            byte[] bytes = new byte[len];  
            in.get(bytes);  
            String msg;  
            msg = new String(bytes, "UTF-8");
            //==================================将消息传递下一层===============================
            out.write(msg);  
            return true;  
		}
		 // False keeps the bytes buffered until more arrive, while true lets the decoder look for
		 // another frame.
		 return false;
	}
}
