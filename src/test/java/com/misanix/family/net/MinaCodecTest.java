/*
 * Encodes with MinaEncoders and decodes with MinaDecoders on a DummySession, with no socket
 * involved. encode collects the single IoBuffer the encoder writes, and decoderOut appends each
 * decoded message to a list the tests read. One test round-trips a whole frame; the other feeds
 * the same bytes split after seven to show that the decoder holds a partial frame until the rest
 * arrives.
 */
package com.misanix.family.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The chat link's framing: a 4-byte big-endian length, then the UTF-8 JSON. */
public class MinaCodecTest {

    /**
     * The instance initializer below gives the session transport metadata whose fourth argument
     * marks the transport as fragmenting, so the decoder has to be able to see partial input.
     */
    private final DummySession session = new DummySession();

    {
        // A TCP link can split a frame: the decoder must keep what came until the rest arrives.
        session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                InetSocketAddress.class, IoSessionConfig.class, Object.class));
    }
    private final List<Object> decoded = new ArrayList<>();
    /**
     * The output only collects decoded messages, and flush has nothing to do.
     */
    private final AbstractProtocolDecoderOutput decoderOut = new AbstractProtocolDecoderOutput() {
        @Override
        public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,
                          org.apache.mina.core.session.IoSession session) {
        }

        @Override
        public void write(Object message) {
            decoded.add(message);
        }
    };

    /**
     * The encoder must write exactly one buffer per message, and that buffer is returned for the
     * assertions.
     */
    private IoBuffer encode(String text) throws Exception {
        final List<Object> out = new ArrayList<>();
        new MinaEncoders().encode(session, text.getBytes(StandardCharsets.UTF_8), new ProtocolEncoderOutput() {
            @Override
            public void write(Object message) {
                out.add(message);
            }
        });
        assertEquals(1, out.size());
        return (IoBuffer) out.get(0);
    }

    @Test
    public void frameWrittenIsReadBackWhole() throws Exception {
        String json = "{\"type\":2,\"word\":\"你好\"}";
        IoBuffer frame = encode(json);
        // The length prefix counts UTF-8 bytes, not characters: the 22-character JSON holds two
        // 3-byte characters, so the prefix is 26.
        assertEquals(json.getBytes(StandardCharsets.UTF_8).length, frame.getInt(0));

        new MinaDecoders().decode(session, frame, decoderOut);
        assertEquals(1, decoded.size());
        assertEquals(json, decoded.get(0));
    }

    @Test
    public void frameInTwoPiecesWaitsForTheRest() throws Exception {
        String json = "{\"type\":1,\"uid\":\"1001\"}";
        // Reading a buffer consumes it, so one encoding supplies the size and a fresh one supplies
        // the bytes.
        byte[] bytes = new byte[encode(json).remaining()];
        encode(json).get(bytes);
        MinaDecoders decoder = new MinaDecoders();

        // Seven bytes are the 4-byte length plus 3 JSON bytes, which is not enough for a frame, so
        // nothing may be output yet.
        decoder.decode(session, IoBuffer.wrap(bytes, 0, 7), decoderOut);
        assertTrue(decoded.isEmpty());
        decoder.decode(session, IoBuffer.wrap(bytes, 7, bytes.length - 7), decoderOut);
        assertEquals(1, decoded.size());
        assertEquals(json, decoded.get(0));
    }
}
