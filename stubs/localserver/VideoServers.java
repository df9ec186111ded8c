package localserver;

import com.misanix.family.utils.DDWXUrl;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Local replacement for the video SDK's servers (see LocalServers), all on 127.0.0.1:
 * - the master login (HTTP, DDWXUrl.http_path): answers with the command server's address;
 * - the command server (TCP): greeting (exchanging RSA public keys when the client encrypts), heartbeat,
 *   camera lookup (answering the relay's address, or -5 for an offline camera), message content;
 * - the relay, standing in for the cameras (TCP): a play request for a camera id gets the video parameters,
 *   then H.264 frames that it encodes with JCodec from pictures it draws (the camera's colour, a white bar
 *   moving one step a frame), until the client stops or leaves.
 * Both TCP servers speak the SDK framing: length (uint32 LE, counting type, payload and end byte), type,
 * payload, end byte. Commands are JSON {"msgType","id",...} in GB2312; replies carry the same id.
 * Data: video.json (cameras by id, message contents by tip id).
 */
public class VideoServers {

    static final int GREETING = 1, HEART = 2, MEDIA_SERVER = 5, MESSAGE_CONTENT = 6, PLAY = 10, STOP = 11, LOGIN = 100;
    static final byte TYPE_CMD = 0x00, TYPE_FRAME = 0x01, TYPE_PARAMS = 0x02, TYPE_GREETING = 0x10;
    static final int FORMAT_H264 = 1;
    static final Charset GB2312 = Charset.forName("GB2312");

    public static final String host = "127.0.0.1";
    public static int commandPort;
    public static int relayPort;
    /** The key of the client greeted with one on the command server while that link lasts: the relay,
     *  of the same system, then speaks RSA with it too (the client's codec state is process-wide). */
    static volatile String greetedKey;

    private static JSONObject data;
    private static KeyPair keyPair;

    static void start(HttpServer http, String base) throws IOException {
        try {
            data = new JSONObject(LocalServers.data("video.json"));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        commandPort = serve("video-command", false);
        relayPort = serve("video-relay", true);

        http.createContext("/MasterController/LogicalServices", exchange -> {
            try {
                JSONObject cmd = new JSONObject(new String(LocalServers.body(exchange), "UTF-8"));
                JSONObject reply = new JSONObject().put("id", cmd.optInt("id"));
                if (cmd.optInt("msgType") == LOGIN) {
                    reply.put("ret", 1).put("strIP", host).put("nPort", commandPort);
                } else {
                    reply.put("ret", -1);
                }
                LocalServers.reply(exchange, reply.toString());
            } catch (Exception e) {
                LocalServers.reply(exchange, 400, new byte[0]);
            }
        });
        for (int i = 0; i < DDWXUrl.http_path.length; i++) {
            DDWXUrl.http_path[i] = base + "MasterController/LogicalServices";
        }
    }

    private static int serve(String name, final boolean relay) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> new Link(socket, relay).run(), name);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** One client connection, to the command server or to the relay. */
    static class Link {
        final Socket socket;
        final boolean relay;
        final OutputStream out;
        String clientKey;           // the client's public key, when it encrypts
        volatile boolean playing;

        Link(Socket socket, boolean relay) {
            OutputStream o = null;
            try {
                o = socket.getOutputStream();
            } catch (IOException e) {
                // read fails below too
            }
            this.socket = socket;
            this.relay = relay;
            this.out = o;
            this.clientKey = relay ? greetedKey : null;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    byte[] body = new byte[len];
                    in.readFully(body);
                    byte type = body[0];
                    byte[] payload = new byte[len - 2];
                    System.arraycopy(body, 1, payload, 0, payload.length);
                    if (type == TYPE_CMD && clientKey != null) {
                        payload = rsa(Cipher.DECRYPT_MODE, keyPair.getPrivate(), payload);
                    }
                    JSONObject cmd = new JSONObject(new String(payload, GB2312));
                    if (relay) {
                        relay(cmd);
                    } else {
                        command(cmd, type);
                    }
                }
            } catch (Exception e) {
                // the client left
            } finally {
                playing = false;
                if (!relay && clientKey != null && clientKey.equals(greetedKey)) {
                    greetedKey = null;
                }
            }
        }

        void command(JSONObject cmd, byte type) throws Exception {
            int id = cmd.optInt("id");
            int msgType = cmd.optInt("msgType");
            JSONObject reply = new JSONObject().put("msgType", msgType).put("id", id);
            switch (msgType) {
                case GREETING:
                    reply.put("ret", 1).put("publicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
                    send(TYPE_CMD, reply.toString().getBytes(GB2312));
                    // From here on a client that sent its key (a greeting type packet) encrypts both ways.
                    if (type == TYPE_GREETING && cmd.has("publicKey")) {
                        clientKey = cmd.getString("publicKey");
                        greetedKey = clientKey;
                    }
                    return;
                case HEART:
                    reply.put("ret", 1);
                    break;
                case MEDIA_SERVER:
                    JSONObject camera = data.getJSONObject("cameras").optJSONObject(cmd.optString("cameraId"));
                    if (camera == null) {
                        reply.put("ret", -1);
                    } else if (!camera.optBoolean("online")) {
                        reply.put("ret", -5);
                    } else {
                        reply.put("ret", 1).put("transpondIP", host).put("transpondPort", relayPort);
                    }
                    break;
                case MESSAGE_CONTENT:
                    String content = data.getJSONObject("tips").optString(cmd.optString("tipId"), null);
                    reply.put("ret", content != null ? 1 : -1);
                    if (content != null) {
                        reply.put("content", content);
                    }
                    break;
                default:
                    reply.put("ret", -1);
                    break;
            }
            sendCmd(reply);
        }

        void relay(JSONObject cmd) throws Exception {
            int msgType = cmd.optInt("msgType");
            if (msgType == STOP) {
                playing = false;
                return;
            }
            if (msgType != PLAY || playing) {
                return;
            }
            JSONObject reply = new JSONObject().put("msgType", PLAY).put("id", cmd.optInt("id"));
            final JSONObject camera = data.getJSONObject("cameras").optJSONObject(cmd.optString("cameraId"));
            if (camera == null || !camera.optBoolean("online")) {
                sendCmd(reply.put("ret", camera == null ? -1 : -5));
                return;
            }
            final int width = camera.getInt("width"), height = camera.getInt("height"), rate = camera.getInt("frameRate");
            sendCmd(reply.put("ret", 1));
            // video parameters: type 0 with the format in bits 16-23, frame rate, width, height, 8-byte timestamp
            ByteBuffer params = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            params.putInt(FORMAT_H264 << 16).putInt(rate).putInt(width).putInt(height).putLong(System.currentTimeMillis());
            send(TYPE_PARAMS, params.array());
            playing = true;
            Thread stream = new Thread(() -> stream(camera, width, height, rate), "video-relay-stream");
            stream.setDaemon(true);
            stream.start();
        }

        /** Draws, encodes and sends one frame per 1/rate s while playing. */
        void stream(JSONObject camera, int width, int height, int rate) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(rate * 2);
            int frame = 0;
            try {
                int color = Integer.parseInt(camera.getString("color").substring(1), 16);
                while (playing) {
                    Picture picture = draw(width, height, color, frame);
                    ByteBuffer buf = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
                    org.jcodec.common.VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buf);
                    ByteBuffer h264 = encoded.getData();
                    // frame header: seven LE words (type 2 video, timestamp, length, width|height<<12|key<<24,
                    // frame count<<14, flip-UV flag, up-down flag), then the H.264 access unit
                    ByteBuffer packet = ByteBuffer.allocate(28 + h264.remaining()).order(ByteOrder.LITTLE_ENDIAN);
                    packet.putInt(2).putInt((int) System.currentTimeMillis()).putInt(h264.remaining())
                            .putInt(width | height << 12 | (encoded.isKeyFrame() ? 1 << 24 : 0))
                            .putInt(frame << 14).putInt(0).putInt(0).put(h264);
                    send(TYPE_FRAME, packet.array());
                    frame++;
                    Thread.sleep(1000 / rate);
                }
            } catch (Exception e) {
                playing = false;
            }
        }

        /** A command reply, RSA with the client's key when it encrypts. */
        void sendCmd(JSONObject reply) throws Exception {
            byte[] bytes = reply.toString().getBytes(GB2312);
            if (clientKey != null) {
                bytes = rsa(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(clientKey))), bytes);
            }
            send(TYPE_CMD, bytes);
        }

        synchronized void send(byte type, byte[] payload) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(payload.length + 2).put(type).put(payload).put((byte) 0);
            out.write(frame.array());
            out.flush();
        }
    }

    /** The camera's picture: its colour, with a 16 px white bar at x = 8 * frame (wrapping), in YUV 4:2:0. */
    static Picture draw(int width, int height, int color, int frame) {
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        int barX = (frame * 8) % width;
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = col >= barX && col < barX + 16 ? 0xFFFFFF : color;
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // full-range BT.601; JCodec keeps 8-bit samples as value - 128
                y[row * width + col] = (byte) (Math.round(0.299 * r + 0.587 * g + 0.114 * b) - 128);
                if (row % 2 == 0 && col % 2 == 0) {
                    int c = (row / 2) * (width / 2) + col / 2;
                    u[c] = (byte) Math.round(-0.1687 * r - 0.3313 * g + 0.5 * b);
                    v[c] = (byte) Math.round(0.5 * r - 0.4187 * g - 0.0813 * b);
                }
            }
        }
        return picture;
    }

    static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        int block = mode == Cipher.ENCRYPT_MODE ? 117 : 128;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < data.length; pos += block) {
            out.write(cipher.doFinal(data, pos, Math.min(block, data.length - pos)));
        }
        return out.toByteArray();
    }
}
