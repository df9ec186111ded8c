/*
 * Codec factory for the Apache MINA chat connection that gives every session the same encoder and
 * decoder instance, so those codecs must keep per-session state in the session, not in their own
 * fields.
 */
package com.misanix.family.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 编解码工厂：4字节大端长度 + 内容
 */
public class MinaCodecFactorys implements ProtocolCodecFactory {
	private final MinaEncoders encoder = new MinaEncoders();
	private final MinaDecoders decoder = new MinaDecoders();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
