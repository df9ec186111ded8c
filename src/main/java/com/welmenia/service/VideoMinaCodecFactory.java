/*
 * Gives MINA one shared encoder and decoder for every session. The encoder is built with the
 * packet type and encrypt flag passed to the constructor.
 */
package com.welmenia.service;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 视频SDK的编解码：长度(4字节小端) + 类型 + 数据 + 包尾
 */
public class VideoMinaCodecFactory implements ProtocolCodecFactory {

	private VideoMinaEncoder encoder;
	private VideoMinaDecoder decoder;

	public VideoMinaCodecFactory(byte type, byte encrypt) {
		encoder = new VideoMinaEncoder(type, encrypt);
		decoder = new VideoMinaDecoder();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
