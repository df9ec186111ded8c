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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local replacement for the start area's servers (see LocalServers): the app API's splash ad (ad/ad),
 * the phone details upload (app/uploadInfo) and the version check (app/upgradeByNameAndType), with
 * the files they name (start/NAME from stubs/localserver/start/). Data: start.json, whose users hold
 * the tokens the server knows, ads the ads with their time spans and versions the published builds.
 */
public class StartServers {

    /** The server's data (start.json), which a run may change. */
    public static JsonObject data;
    /** The phone details received by app/uploadInfo, one map of fields each, oldest first. */
    public static final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    private static String base;

    static void start(HttpServer http, String base) {
        StartServers.base = base;
        data = JsonParser.parseString(LocalServers.data("start.json")).getAsJsonObject();
        DDWXUrl.app_url = base;
        DDWXUrl.detection_versions = base + "app/upgradeByNameAndType";
        http.createContext("/ad/ad", StartServers::ad);
        http.createContext("/app/uploadInfo", StartServers::uploadInfo);
        http.createContext("/app/upgradeByNameAndType", StartServers::upgrade);
        http.createContext("/start/", StartServers::file);
    }

    private static boolean knownToken(String token) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("token").getAsString().equals(token)) {
                return true;
            }
        }
        return false;
    }

    /** POST multipart token: the ad whose span holds now, {"state":0} when none or the token is unknown. */
    private static void ad(HttpExchange exchange) throws IOException {
        byte[] token = LocalServers.multipart(exchange, LocalServers.body(exchange)).get("token");
        JsonObject reply = new JsonObject();
        reply.addProperty("state", 0);
        if (token != null && knownToken(new String(token, StandardCharsets.UTF_8))) {
            long now = System.currentTimeMillis();
            for (JsonElement element : data.getAsJsonArray("ads")) {
                JsonObject ad = element.getAsJsonObject();
                if (time(ad, "start") <= now && now < time(ad, "end")) {
                    JsonObject shown = new JsonObject();
                    shown.addProperty("transition", ad.get("transition").getAsInt());
                    shown.addProperty("type", ad.get("type").getAsInt());
                    shown.addProperty("resource", base + ad.get("resource").getAsString());
                    shown.addProperty("url", base + ad.get("url").getAsString());
                    reply.addProperty("state", 1);
                    reply.add("ad", shown);
                    break;
                }
            }
        }
        LocalServers.reply(exchange, reply.toString());
    }

    private static long time(JsonObject ad, String key) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(ad.get(key).getAsString()).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST form token, phoneModel, system, version: kept for a known token. */
    private static void uploadInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServers.fields(new String(LocalServers.body(exchange), StandardCharsets.UTF_8));
        JsonObject reply = new JsonObject();
        if (knownToken(form.get("token"))) {
            uploads.add(form);
            reply.addProperty("state", 1);
        } else {
            reply.addProperty("state", 0);
        }
        LocalServers.reply(exchange, reply.toString());
    }

    /** POST form name, type: the newest version published for them, or "000" when there is none. */
    private static void upgrade(HttpExchange exchange) throws IOException {
        Map<String, String> form = LocalServers.fields(new String(LocalServers.body(exchange), StandardCharsets.UTF_8));
        JsonObject newest = null;
        for (JsonElement element : data.getAsJsonArray("versions")) {
            JsonObject version = element.getAsJsonObject();
            if (version.get("name").getAsString().equals(form.get("name"))
                    && version.get("type").getAsString().equals(form.get("type"))
                    && (newest == null || version.get("versionCode").getAsInt() > newest.get("versionCode").getAsInt())) {
                newest = version;
            }
        }
        if (newest == null) {
            LocalServers.reply(exchange, "000");
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("versionCode", newest.get("versionCode").getAsString());
        reply.addProperty("appPath", base + newest.get("file").getAsString());
        reply.add("content", newest.get("content"));
        reply.addProperty("force", newest.get("force").getAsInt());
        reply.add("phone", newest.get("phone"));
        LocalServers.reply(exchange, reply.toString());
    }

    /** GET start/NAME: the file stubs/localserver/start/NAME, 404 when there is none. */
    private static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/start/".length());
        Path dir = Paths.get("stubs", "localserver", "start").toAbsolutePath().normalize();
        Path path = dir.resolve(name).normalize();
        if (!path.startsWith(dir) || !Files.isRegularFile(path)) {
            LocalServers.reply(exchange, 404, new byte[0]);
            return;
        }
        LocalServers.reply(exchange, 200, Files.readAllBytes(path));
    }
}
