/*
 * Simulates a chat backend in one process: start must run first, because it loads users and groups
 * from chat.json, registers the HTTP handlers, opens a loopback TCP listener on a free port and
 * points the client's DDWXUrl fields at these local addresses. Each accepted socket gets its own
 * daemon reader thread, which decodes length-prefixed JSON frames and dispatches them by type. The
 * user, group, inbox, do-not-disturb and stream-index state is shared across those threads, and
 * the code that changes it holds the ChatServers class lock. Writes to one socket are serialized
 * on its Link object. Images and uploaded files are held in concurrent maps that the HTTP handlers
 * reach directly.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misanix.family.utils.DDWXUrl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local replacement for the chat area's servers, which can't be had here (see LocalServers):
 * - the chat server (TCP; each frame a 4-byte big-endian length, then UTF-8 JSON): type 1 (login and
 *   heartbeat) binds the link to its uid and answers with the messages newer than lastIndex as type 5;
 *   type 2 stores a message under a rising stream index, answers the sender's receipt and delivers it
 *   as type 5 to the other user or to every other member of the group; 1000 groups, 1001 members,
 *   1002 do-not-disturb. Users and groups come from chat.json.
 * - the image server (DDWXUrl.uploading_icon): a raw POST stores the bytes, {ret, info:{md5}}; GET /md5.
 * - FastDFS over HTTP: multipart upload at /FdfsHttp/fdfs_uploadFile.action (uploading_vodia,
 *   uploading_video) and download at download_voice + group/fileName, both signed with the
 *   anti-steal token md5(name + secret + ts).
 */
public class ChatServers {

    private static final String UPLOAD = "/FdfsHttp/fdfs_uploadFile.action";
    private static final int TOKEN_TTL = 900;

    private static String secret;
    private static final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private static final Map<Long, JsonObject> groups = new LinkedHashMap<>();
    private static final Map<String, Integer> ignores = new HashMap<>();   // "uid/groupId"
    private static final Map<Long, List<Entry>> inboxes = new HashMap<>();
    private static long streamIndex;
    private static final List<Link> links = new CopyOnWriteArrayList<>();

    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /**
     * Uploaded files live only in this in-memory map and are gone when the process ends, unlike
     * FastDFS, whose storage servers write each upload to disk.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>(); // "group1/M00/.."
    private static int fileCount;

    /** One stored message in a user's inbox. */
    private static class Entry {
        long index;
        int streamType;
        long thirdId;
        String clientId;
        JsonObject data;
    }

    /** One client connection. */
    private static class Link {
        Socket socket;
        DataOutputStream out;
        long uid;
        double sentUpTo;
    }

    static void start(HttpServer http, String base) throws IOException {
        JsonObject data = JsonParser.parseString(LocalServers.data("chat.json")).getAsJsonObject();
        secret = data.get("secretKey").getAsString();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            user.addProperty("picturePath", base + "img/" + storeImage(picture(user.get("icon").getAsString())));
            users.put(user.get("uid").getAsLong(), user);
        }
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject group = e.getAsJsonObject();
            group.addProperty("picturePath", base + "img/" + storeImage(picture(group.get("picture").getAsString())));
            groups.put(group.get("groupId").getAsLong(), group);
        }

        http.createContext("/img/", ChatServers::image);
        http.createContext(UPLOAD, ChatServers::upload);
        http.createContext("/fdfs/", ChatServers::download);

        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket socket = server.accept();
                    Thread reader = new Thread(() -> serve(socket), "chat-link");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "chat-server");
        accept.setDaemon(true);
        accept.start();

        DDWXUrl.IP = "127.0.0.1";
        DDWXUrl.Port = server.getLocalPort();
        DDWXUrl.uploading_icon = base + "img/";
        DDWXUrl.uploading_vodia = base + UPLOAD.substring(1) + "?";
        DDWXUrl.uploading_video = base.substring(0, base.length() - 1);
        DDWXUrl.download_voice = base + "fdfs/";
        DDWXUrl.secret_key = secret;
    }

    /** For tests: a dropped network, the user's open chat links are closed. */
    public static void dropLinks(long uid) throws IOException {
        for (Link link : links) {
            if (link.uid == uid) {
                link.socket.close();
            }
        }
    }

    private static byte[] picture(String name) throws IOException {
        return Files.readAllBytes(Paths.get("stubs", "localserver", "chat", name));
    }

    // ---------------------------------------------------------------- chat server

    private static void serve(Socket socket) {
        Link link = new Link();
        link.socket = socket;
        try {
            socket.setTcpNoDelay(true);
            link.out = new DataOutputStream(socket.getOutputStream());
            links.add(link);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readInt();
                if (length < 0 || length > 1024 * 50000) {
                    break;
                }
                byte[] bytes = new byte[length];
                in.readFully(bytes);
                JsonObject request;
                try {
                    request = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                handle(link, request);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            links.remove(link);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void handle(Link link, JsonObject request) throws IOException {
        int type = number(request, "type").intValue();
        switch (type) {
            case 1:
                login(link, request);
                break;
            case 2:
                chat(link, request);
                break;
            case 1000:
                send(link, groupList(link, request));
                break;
            case 1001:
                send(link, members(link, request));
                break;
            case 1002:
                send(link, ignore(link, request));
                break;
            default:
                break;
        }
    }

    /** Login and heartbeat: bind the link, then hand over what is newer than lastIndex. */
    private static void login(Link link, JsonObject request) throws IOException {
        long uid = number(request, "uid").longValue();
        double lastIndex = number(request, "lastIndex").doubleValue();
        JsonObject frame;
        synchronized (ChatServers.class) {
            if (!users.containsKey(uid)) {
                frame = new JsonObject();
                frame.addProperty("type", 1);
                frame.addProperty("success", false);
            } else {
                if (link.uid != uid) {
                    link.uid = uid;
                    link.sentUpTo = 0;
                }
                link.sentUpTo = Math.max(link.sentUpTo, lastIndex);
                frame = newMessages(link);
            }
        }
        if (frame != null) {
            send(link, frame);
        }
    }

    /** A type 5 frame with the link's messages after what it has been given, or null if none. */
    private static JsonObject newMessages(Link link) {
        List<Entry> inbox = inboxes.get(link.uid);
        if (inbox == null) {
            return null;
        }
        Map<String, JsonObject> streams = new LinkedHashMap<>();
        long max = 0;
        for (int i = inbox.size() - 1; i >= 0; i--) {      // newest first
            Entry entry = inbox.get(i);
            if (entry.index <= link.sentUpTo) {
                break;
            }
            String key = entry.streamType + "/" + entry.thirdId;
            JsonObject stream = streams.get(key);
            if (stream == null) {
                stream = new JsonObject();
                stream.addProperty("type", entry.streamType);
                stream.addProperty("uid", link.uid);
                stream.addProperty("thirdId", entry.thirdId);
                JsonObject third = entry.streamType == 1 ? users.get(entry.thirdId) : groups.get(entry.thirdId);
                stream.addProperty("thirdNick", string(third, entry.streamType == 1 ? "nick" : "groupName"));
                stream.addProperty("thirdIcon", string(third, "picturePath"));
                stream.add("data", new JsonArray());
                streams.put(key, stream);
            }
            stream.getAsJsonArray("data").add(entry.data);
            max = Math.max(max, entry.index);
        }
        if (streams.isEmpty()) {
            return null;
        }
        link.sentUpTo = max;
        JsonArray list = new JsonArray();
        for (JsonObject stream : streams.values()) {
            list.add(stream);
        }
        JsonObject result = new JsonObject();
        result.addProperty("maxStreamIndex", max);
        result.add("streams", list);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 5);
        frame.addProperty("success", true);
        frame.add("result", result);
        return frame;
    }

    /** A chat message: store it for its recipients, answer the receipt, deliver to those online. */
    private static void chat(Link link, JsonObject request) throws IOException {
        String clientId = string(request, "clientId");
        long uid = number(request, "uid").longValue();
        int chatType = number(request, "chatType").intValue();
        long thirdId = number(request, "thirdId").longValue();
        JsonObject message = new JsonObject();
        for (String key : new String[]{"word", "picture", "voice", "emotion"}) {
            String value = string(request, key);
            if (value != null && !value.isEmpty()) {
                message.addProperty(key, value);
            }
        }
        if (message.has("voice")) {
            message.addProperty("voiceDuration", number(request, "voiceDuration").intValue());
        }
        List<Long> recipients = new ArrayList<>();
        boolean ok;
        synchronized (ChatServers.class) {
            // On a link whose login has not come yet (as after a reconnect), a message binds the
            // link to its sender, who has everything up to its maxStreamIndex.
            if (link.uid == 0 && users.containsKey(uid)) {
                link.uid = uid;
                link.sentUpTo = number(request, "maxStreamIndex").doubleValue();
            }
            ok = clientId != null && !clientId.isEmpty() && link.uid != 0 && link.uid == uid
                    && message.size() == (message.has("voice") ? 2 : 1);
            if (ok && chatType == 1) {
                ok = users.containsKey(thirdId) && thirdId != uid;
                recipients.add(thirdId);
            } else if (ok && chatType == 2) {
                ok = isMember(uid, thirdId);
                for (JsonElement member : groups.containsKey(thirdId) ? groups.get(thirdId).getAsJsonArray("members") : new JsonArray()) {
                    if (member.getAsLong() != uid) {
                        recipients.add(member.getAsLong());
                    }
                }
            } else {
                ok = false;
            }
            if (ok && !stored(recipients, clientId)) {
                streamIndex++;
                JsonObject author = users.get(uid);
                JsonObject data = new JsonObject();
                data.addProperty("id", streamIndex);
                data.addProperty("clientId", clientId);
                data.addProperty("time", System.currentTimeMillis());
                data.addProperty("authorId", uid);
                data.addProperty("authorNick", string(author, "nick"));
                data.addProperty("authorIcon", string(author, "picturePath"));
                data.add("messageChat", message);
                for (long recipient : recipients) {
                    Entry entry = new Entry();
                    entry.index = streamIndex;
                    entry.streamType = chatType;
                    entry.thirdId = chatType == 1 ? uid : thirdId;
                    entry.clientId = clientId;
                    entry.data = data;
                    inboxes.computeIfAbsent(recipient, k -> new ArrayList<>()).add(entry);
                }
            }
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("type", 2);
        receipt.addProperty("success", ok);
        receipt.addProperty("sessionId", clientId);
        send(link, receipt);
        if (ok) {
            for (Link other : links) {
                if (recipients.contains(other.uid)) {
                    JsonObject frame;
                    synchronized (ChatServers.class) {
                        frame = newMessages(other);
                    }
                    if (frame != null) {
                        try {
                            send(other, frame);
                        } catch (IOException e) {
                            // that recipient's link just went away (its own reader drops it); the
                            // sender's link stays up and the message waits in the inbox
                        }
                    }
                }
            }
        }
    }

    /** A resend of a stored message (same clientId) is answered but not stored twice. */
    private static boolean stored(List<Long> recipients, String clientId) {
        for (long recipient : recipients) {
            for (Entry entry : inboxes.getOrDefault(recipient, new ArrayList<>())) {
                if (clientId.equals(entry.clientId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject groupList(Link link, JsonObject request) {
        long uid = number(request, "uid").longValue();
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 1000);
        frame.addProperty("success", link.uid != 0 && link.uid == uid);
        JsonArray list = new JsonArray();
        synchronized (ChatServers.class) {
            for (JsonObject group : groups.values()) {
                long groupId = group.get("groupId").getAsLong();
                if (link.uid == uid && isMember(uid, groupId)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("groupId", "" + groupId);
                    item.addProperty("groupName", string(group, "groupName"));
                    item.addProperty("picturePath", string(group, "picturePath"));
                    item.addProperty("ignore", ignores.getOrDefault(uid + "/" + groupId, 0));
                    item.addProperty("className", string(group, "className"));
                    item.addProperty("studentId", string(group, "studentId"));
                    list.add(item);
                }
            }
        }
        frame.add("chatGroups", list);
        return frame;
    }

    private static JsonObject members(Link link, JsonObject request) {
        long groupId = number(request, "groupId").longValue();
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 1001);
        frame.addProperty("sessionId", string(request, "sessionId"));
        boolean ok = isMember(link.uid, groupId);
        frame.addProperty("success", ok);
        JsonArray list = new JsonArray();
        if (ok) {
            for (JsonElement id : groups.get(groupId).getAsJsonArray("members")) {
                JsonObject user = users.get(id.getAsLong());
                JsonObject member = new JsonObject();
                member.addProperty("uid", "" + id.getAsLong());
                member.addProperty("nick", string(user, "nick"));
                member.addProperty("mobile", string(user, "mobile"));
                member.addProperty("picturePath", string(user, "picturePath"));
                member.addProperty("sign", string(user, "sign"));
                member.addProperty("type", user.get("type").getAsInt());
                list.add(member);
            }
        }
        frame.add("members", list);
        return frame;
    }

    /** Do-not-disturb: stored per user and group; a refused change answers the state in force. */
    private static JsonObject ignore(Link link, JsonObject request) {
        long groupId = number(request, "groupId").longValue();
        long uid = number(request, "uid").longValue();
        int ignore = number(request, "ignore").intValue();
        boolean ok = link.uid == uid && isMember(uid, groupId) && (ignore == 0 || ignore == 1);
        JsonObject frame = new JsonObject();
        frame.addProperty("type", 1002);
        frame.addProperty("success", ok);
        frame.addProperty("groupId", groupId);
        synchronized (ChatServers.class) {
            if (ok) {
                ignores.put(uid + "/" + groupId, ignore);
            }
            frame.addProperty("ignore", ignores.getOrDefault(link.uid + "/" + groupId, 0));
        }
        return frame;
    }

    private static boolean isMember(long uid, long groupId) {
        JsonObject group = groups.get(groupId);
        if (uid == 0 || group == null) {
            return false;
        }
        for (JsonElement member : group.getAsJsonArray("members")) {
            if (member.getAsLong() == uid) {
                return true;
            }
        }
        return false;
    }

    private static void send(Link link, JsonObject frame) throws IOException {
        byte[] bytes = frame.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (link) {
            link.out.writeInt(bytes.length);
            link.out.write(bytes);
            link.out.flush();
        }
    }

    /** A number sent as a number or as text ("57.0"); 0 when absent or unreadable. */
    private static Number number(JsonObject object, String key) {
        try {
            return object.has(key) ? Double.parseDouble(object.get(key).getAsString()) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String string(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    // ---------------------------------------------------------------- image server

    private static String storeImage(byte[] bytes) {
        String md5 = md5(bytes);
        images.put(md5, bytes);
        return md5;
    }

    private static void image(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = LocalServers.body(exchange);
            if (body.length == 0) {
                LocalServers.reply(exchange, "{\"ret\":false}");
                return;
            }
            String md5 = storeImage(body);
            LocalServers.reply(exchange, "{\"ret\":true,\"info\":{\"md5\":\"" + md5 + "\"}}");
            return;
        }
        byte[] bytes = images.get(exchange.getRequestURI().getPath().substring("/img/".length()));
        LocalServers.reply(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
    }

    // ---------------------------------------------------------------- FastDFS

    private static boolean signed(String name, Map<String, String> query) {
        try {
            int ts = Integer.parseInt(query.get("ts"));
            long now = System.currentTimeMillis() / 1000;
            return Math.abs(now - ts) <= TOKEN_TTL
                    && md5((name + secret + ts).getBytes(StandardCharsets.ISO_8859_1)).equals(query.get("token"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        byte[] body = LocalServers.body(exchange);
        if (!signed(UPLOAD, LocalServers.fields(exchange.getRequestURI().getRawQuery()))) {
            LocalServers.reply(exchange, 403, "{\"code\":\"0\",\"message\":\"token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, byte[]> parts = LocalServers.multipart(exchange, body);
        byte[] file = parts.get("video");
        if (file == null || file.length == 0) {
            LocalServers.reply(exchange, "{\"code\":\"0\",\"message\":\"no file\"}");
            return;
        }
        String filename = parts.containsKey("video.filename") ? new String(parts.get("video.filename"), StandardCharsets.UTF_8) : "";
        int dot = filename.lastIndexOf('.');
        String fileName;
        synchronized (ChatServers.class) {
            // Names come from a counter under a fixed group1 and M00/00/00 prefix, giving for
            // example M00/00/00/00000001.mp4, rather than the encoded names a FastDFS storage
            // server generates.
            fileName = String.format("M00/00/00/%08d", ++fileCount) + (dot < 0 ? "" : filename.substring(dot));
        }
        files.put("group1/" + fileName, file);
        LocalServers.reply(exchange, "{\"code\":\"1\",\"groupName\":\"group1\",\"fileName\":\"" + fileName + "\"}");
    }

    private static void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/fdfs/".length());
        String fileName = path.substring(path.indexOf('/') + 1);
        if (!signed(fileName, LocalServers.fields(exchange.getRequestURI().getRawQuery()))) {
            LocalServers.reply(exchange, 403, new byte[0]);
            return;
        }
        byte[] bytes = files.get(path);
        LocalServers.reply(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
