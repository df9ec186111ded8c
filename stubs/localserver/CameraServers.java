package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misanix.family.utils.DDWXUrl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Local replacement for the app server's camera services (camera/getCameraByStudentId, camera/getSystemTime)
 * and the video server's viewing services (video/playVideo, video/heartbeat, video/unPlayVideo), see
 * LocalServers. Data: camera.json (the video service's state and end, the students with their parents and
 * cameras, the cameras with their open hours). One parent watches a student at a time: a viewer holds the
 * student until video/unPlayVideo or until no heartbeat came for VIEWER_TIMEOUT ms; heartbeat and
 * unPlayVideo carry no ids, so the viewer is found by the session cookie that playVideo sets.
 */
public class CameraServers {

    /** The video service's state (1 open, -28 not opened, -49 stopped, -40 trial); null: the data file's. Set by tests only. */
    public static Integer state;
    /** The end of the video service, epoch ms; null: the data file's. Set by tests only. */
    public static Long end;
    /** The server's clock, epoch ms; null: this machine's. Set by tests only. */
    public static Long time;

    static final long VIEWER_TIMEOUT = 150 * 1000;
    /** studentId -> the parent watching: {parentId, session, last heartbeat}. */
    private static final Map<String, String[]> viewers = new HashMap<>();

    static void start(HttpServer http, String base) {
        DDWXUrl.app_url = base;
        DDWXUrl.play_carmera = base;
        DDWXUrl.linkman_contacts = base + "camera/getCameraByStudentId?";
        http.createContext("/camera/getCameraByStudentId", CameraServers::cameras);
        http.createContext("/camera/getSystemTime", CameraServers::systemTime);
        http.createContext("/video/playVideo", CameraServers::playVideo);
        http.createContext("/video/heartbeat", CameraServers::heartbeat);
        http.createContext("/video/unPlayVideo", CameraServers::unPlayVideo);
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        LocalServers.reply(exchange, json);
    }

    static JsonObject data() {
        return JsonParser.parseString(LocalServers.data("camera.json")).getAsJsonObject();
    }

    static int state(JsonObject data) {
        return state != null ? state : data.get("state").getAsInt();
    }

    /** The student's cameras and the service's state; openTimes goes out as a JSON string. */
    static void cameras(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServers.fields(new String(LocalServers.body(exchange), StandardCharsets.UTF_8));
        JsonObject data = data();
        JsonObject reply = new JsonObject();
        int s = state(data);
        reply.addProperty("state", s);
        long e;
        try {
            e = end != null ? end : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.get("end").getAsString()).getTime();
        } catch (java.text.ParseException ex) {
            throw new IOException(ex);
        }
        reply.addProperty("end", e);
        reply.addProperty("isTry", s == -40);
        reply.addProperty("payType", data.get("payType").getAsInt());
        JsonArray cameras = new JsonArray();
        JsonObject student = data.getAsJsonObject("students").getAsJsonObject(String.valueOf(form.get("studentId")));
        if (student == null || parentOf(student, form.get("token")) == null) {
            reply.addProperty("state", -1);
        } else {
            for (JsonElement id : student.getAsJsonArray("cameras")) {
                JsonObject camera = data.getAsJsonObject("cameras").getAsJsonObject(id.getAsString());
                JsonObject c = new JsonObject();
                c.addProperty("cameraId", id.getAsInt());
                c.addProperty("cameraName", camera.get("cameraName").getAsString());
                c.addProperty("cameraSignature", camera.get("cameraSignature").getAsString());
                c.addProperty("cameraExpireDate", camera.get("cameraExpireDate").getAsString());
                c.addProperty("openTimes", camera.get("openTimes").toString());
                String[] relay = camera.get("relay").getAsBoolean() ? relay() : new String[] {"", ""};
                c.addProperty("transIp", relay[0]);
                c.addProperty("transPort", relay[1]);
                cameras.add(c);
            }
        }
        reply.add("cameras", cameras);
        reply(exchange, reply.toString());
    }

    /** The id of the student's parent whose token this is, or null. */
    static String parentOf(JsonObject student, String token) {
        for (Map.Entry<String, JsonElement> parent : student.getAsJsonObject("parents").entrySet()) {
            if (parent.getValue().getAsJsonObject().get("token").getAsString().equals(token)) {
                return parent.getKey();
            }
        }
        return null;
    }

    /** The relay's address and port, for the cameras that the list sends straight to it. */
    static String[] relay() {
        return new String[] {VideoServers.host, String.valueOf(VideoServers.relayPort)};
    }

    static long now() {
        return time != null ? time : System.currentTimeMillis();
    }

    static void systemTime(HttpExchange exchange) throws IOException {
        byte[] token = LocalServers.multipart(exchange, LocalServers.body(exchange)).get("token");
        boolean known = false;
        for (Map.Entry<String, JsonElement> student : data().getAsJsonObject("students").entrySet()) {
            known |= token != null && parentOf(student.getValue().getAsJsonObject(), new String(token, StandardCharsets.UTF_8)) != null;
        }
        JsonObject reply = new JsonObject();
        if (!known) {
            reply.addProperty("state", -1);
        } else {
            reply.addProperty("state", 1);
            reply.addProperty("time", now());
        }
        reply(exchange, reply.toString());
    }

    static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                if (pair.trim().startsWith("SESSION=")) {
                    return pair.trim().substring(8);
                }
            }
        }
        return null;
    }

    /** Starts a parent watching a student, unless another parent is watching: then -1002 with who it is. */
    static void playVideo(HttpExchange exchange) throws IOException {
        Map<String, String> query = LocalServers.fields(exchange.getRequestURI().getRawQuery());
        LocalServers.body(exchange);
        JsonObject data = data();
        JsonObject reply = new JsonObject();
        String studentId = query.get("studentId");
        String parentId = query.get("parentId");
        JsonObject student = studentId == null ? null : data.getAsJsonObject("students").getAsJsonObject(studentId);
        int s = state(data);
        synchronized (viewers) {
            String[] viewer = viewers.get(studentId);
            boolean watching = viewer != null && System.currentTimeMillis() - Long.parseLong(viewer[2]) < VIEWER_TIMEOUT;
            if (s != 1 && s != -40) {
                reply.addProperty("state", s);
            } else if (student == null || !student.getAsJsonObject("parents").has(String.valueOf(parentId))) {
                reply.addProperty("state", -1);
            } else if (watching && !viewer[0].equals(parentId)) {
                reply.addProperty("state", -1002);
                reply.addProperty("childName", student.get("name").getAsString());
                reply.addProperty("relation", student.getAsJsonObject("parents").getAsJsonObject(viewer[0]).get("relation").getAsString());
            } else {
                String session = session(exchange);
                if (session == null) {
                    session = UUID.randomUUID().toString();
                    exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                }
                viewers.put(studentId, new String[] {parentId, session, String.valueOf(System.currentTimeMillis())});
                reply.addProperty("state", 1);
            }
        }
        reply(exchange, reply.toString());
    }

    /** The viewer of this session keeps the student for another VIEWER_TIMEOUT. */
    static void heartbeat(HttpExchange exchange) throws IOException {
        LocalServers.body(exchange);
        String session = session(exchange);
        int s = -1;
        synchronized (viewers) {
            for (String[] viewer : viewers.values()) {
                if (viewer[1].equals(session)) {
                    viewer[2] = String.valueOf(System.currentTimeMillis());
                    s = 1;
                }
            }
        }
        reply(exchange, "{\"state\":" + s + "}");
    }

    /** The viewer of this session stops watching. */
    static void unPlayVideo(HttpExchange exchange) throws IOException {
        LocalServers.body(exchange);
        String session = session(exchange);
        int s = -1;
        synchronized (viewers) {
            if (viewers.values().removeIf(viewer -> viewer[1].equals(session))) {
                s = 1;
            }
        }
        reply(exchange, "{\"state\":" + s + "}");
    }
}
