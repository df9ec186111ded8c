/*
 * Tests of the framing shared by VideoMinaEncoder and VideoMinaDecoder, and of CRSAsecure. A frame
 * is a 4-byte little-endian length counting the type, payload and end byte, then the type at
 * offset 4, the payload and the end byte. Frames come from encode and go to a decoder that writes
 * each ProtocolData into decoded through out. The GlobalValue singleton holds the encryption
 * switch, both keys and the greeting state, and is cleared after each test.
 */
package com.welmenia.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.welmenia.pojo.ProtocolData;
import com.welmenia.security.CRSAsecure;
import com.welmenia.utility.GlobalValue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

/** The SDK framing (length LE, type, payload, end byte) and the RSA it switches on after the greeting. */
@RunWith(RobolectricTestRunner.class)
public class VideoCodecTest {

    private final DummySession session = new DummySession();

    {
        // Fragmentation is set to true. When the transport reports no fragmentation, MINA's
        // CumulativeProtocolDecoder decodes each buffer on its own instead of keeping a partial
        // frame's bytes for the next call.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                InetSocketAddress.class, IoSessionConfig.class, Object.class));
    }

    private final List<ProtocolData> decoded = new ArrayList<>();
    private final AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
        @Override
        public void flush(IoFilter.NextFilter nextFilter, IoSession session) {
        }

        @Override
        public void write(Object message) {
            decoded.add((ProtocolData) message);
        }
    };

    @After
    public void plain() {
        // Without this, the singleton would carry encryption and keys into the next test.
        GlobalValue.getInstance().clear();
    }

    private IoBuffer encode(byte[] payload) throws Exception {
        final List<Object> frames = new ArrayList<>();
        new VideoMinaEncoder((byte) 0, (byte) 0).encode(session, payload, new ProtocolEncoderOutput() {
            @Override
            public void write(Object message) {
                frames.add(message);
            }
        });
        return (IoBuffer) frames.get(0);
    }

    private static String[] keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The public key goes out as X.509 bytes and the private key as PKCS#8, each Base64 on one
        // line. Index 0 encrypts and index 1 decrypts.
        return new String[] {Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP),
                Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)};
    }

    @Test
    public void rsaWorksInBlocks() throws Exception {
        String[] keys = keys();
        byte[] text = new byte[300];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) i;
        }
        CRSAsecure rsa = new CRSAsecure();
        byte[] secret = rsa.encrypt(keys[0], true, text);
        // 117 plain bytes a block: three blocks of 128
        assertEquals(3 * 128, secret.length);
        // At 117 bytes a block, the 300 bytes split as 117, 117 and 66. Decryption with the
        // private key must join the three blocks back into the same 300 bytes.
        assertArrayEquals(text, rsa.decrypt(keys[1], false, secret));
    }

    @Test
    public void frameSplitInTwoWaitsForItsRest() throws Exception {
        byte[] json = "{\"msgType\":5,\"id\":7}".getBytes(StandardCharsets.UTF_8);
        IoBuffer frame = encode(json);
        frame.order(ByteOrder.LITTLE_ENDIAN);
        // The 20-byte JSON makes a 26-byte frame: a length field of 22 (type, 20 payload bytes and
        // end byte) plus the field's own 4 bytes.
        assertEquals(json.length + 2, frame.getInt(0));
        assertEquals(0x00, frame.get(4));

        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        VideoMinaDecoder decoder = new VideoMinaDecoder();
        // The first 9 bytes hold the length, the type and only 4 payload bytes. Nothing may be
        // emitted until the other 17 bytes arrive in the second call on the same decoder and
        // session.
        decoder.decode(session, IoBuffer.wrap(bytes, 0, 9), out);
        assertEquals(0, decoded.size());
        decoder.decode(session, IoBuffer.wrap(bytes, 9, bytes.length - 9), out);
        assertEquals(1, decoded.size());
        assertArrayEquals(json, decoded.get(0).getBuf());
    }

    @Test
    public void encryptionStartsAfterTheGreetingAndSparesMedia() throws Exception {
        String[] keys = keys();
        GlobalValue global = GlobalValue.getInstance();
        global.setEncode(true);
        global.setPublicKey(keys[0]);
        global.setPrivateKey(keys[1]);
        byte[] json = "{\"msgType\":1,\"id\":1}".getBytes(StandardCharsets.UTF_8);

        // before the greeting is done: greeting type, in clear
        IoBuffer greeting = encode(json);
        assertEquals(0x10, greeting.get(4));
        assertEquals(json.length + 2, greeting.order(ByteOrder.LITTLE_ENDIAN).getInt(0));

        // after it: type 0, RSA with the peer's key; the decoder opens it with our own private key
        global.setGreetingOK(true);
        IoBuffer secret = encode(json);
        assertEquals(0x00, secret.get(4));
        // The 20 bytes fit in one RSA block, which becomes 128 cipher bytes; with the type and end
        // byte, the length is 130.
        assertEquals(128 + 2, secret.order(ByteOrder.LITTLE_ENDIAN).getInt(0));
        new VideoMinaDecoder().decode(session, secret, out);
        assertArrayEquals(json, decoded.get(0).getBuf());

        // media (types 1 and 2) always comes in clear
        byte[] media = {1, 2, 3, 4};
        IoBuffer frame = IoBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        // A hand-built type 1 frame: length 6 covers the type, 4 media bytes and the end byte.
        // Encryption and the greeting are still on, yet the decoder must hand back the bytes
        // unchanged.
        frame.putInt(6).put((byte) 0x01).put(media).put((byte) 0).flip();
        new VideoMinaDecoder().decode(session, frame, out);
        assertEquals(0x01, decoded.get(1).getnType());
        assertArrayEquals(media, decoded.get(1).getBuf());
        assertEquals(2, decoded.size());
    }
}
