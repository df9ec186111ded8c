/*
 * Frames each outgoing byte array as a 4-byte big-endian length followed by the payload, so a
 * 5-byte message is written as 9 bytes beginning 00 00 00 05.
 */
package com.misanix.family.net;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 编码器：在字节数组前写入4字节大端长度头后输出
 */
public class MinaEncoders extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message,
					   ProtocolEncoderOutput out) throws Exception {
		byte[] sendArray = (byte[]) message;
		IoBuffer buffer = IoBuffer.allocate(4 + sendArray.length);
		// 1,设置字节序
		buffer.order(ByteOrder.BIG_ENDIAN);
		// 2，写入数据长度
		buffer.putInt(sendArray.length);
		// 3,写入数据内容
		buffer.put(sendArray);
		// flip sets the limit to the 4 + length bytes just written and the position to 0, so the
		// whole frame is handed to the output.
		buffer.flip();
		out.write(buffer);

	}

}
