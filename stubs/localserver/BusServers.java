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
import java.util.Map;

/**
 * Local replacement for the school bus servers (see LocalServers): the app API's track/ services that
 * SchoolBusActivity asks, and the children's pictures they name (bus/NAME from stubs/localserver/bus/).
 * Data: bus.json, which a run may change. Its students hold their parent's token, school, picture and
 * today's ride (null before boarding; {"machineId"} while on the bus; with "offTime" in ms and "offAt"
 * [lat, lng] once off); its buses their school, teachers (ids) and positions reported so far (the last
 * one is where the bus is); its teachers their nick and mobile. Answers are the app's BusLocation: x is
 * the latitude and y the longitude.
 */
public class BusServers {

    /** The server's data (bus.json), which a run may change. */
    public static JsonObject data;
    private static String base;

    static void start(HttpServer http, String base) {
        BusServers.base = base;
        data = JsonParser.parseString(LocalServers.data("bus.json")).getAsJsonObject();
        DDWXUrl.app_url = base;
        http.createContext("/track/getBusLocationByStudentId", BusServers::byStudent);
        http.createContext("/track/getBusLocationByMachineIdAndStudentId", BusServers::byMachineAndStudent);
        http.createContext("/track/getBusTeachersByMachineId", BusServers::teachersByMachine);
        http.createContext("/bus/", BusServers::file);
    }

    /** POST token, studentId: where the child's buses are, or the child's bus, or where the child got off. */
    private static synchronized void byStudent(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = LocalServers.multipart(exchange, LocalServers.body(exchange));
        JsonObject student = student(parts);
        JsonObject reply = new JsonObject();
        reply.addProperty("state", student == null ? 0 : 1);
        if (student != null) {
            JsonObject ride = ride(student);
            if (ride == null) {
                reply.addProperty("onBus", 0);
                JsonArray buses = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("buses")) {
                    JsonObject bus = element.getAsJsonObject();
                    if (bus.get("school").equals(student.get("school")) && bus.getAsJsonArray("positions").size() > 0) {
                        JsonObject shown = new JsonObject();
                        place(shown, last(bus));
                        shown.addProperty("bus", bus.get("bus").getAsString());
                        shown.addProperty("machineId", bus.get("machineId").getAsLong());
                        buses.add(shown);
                    }
                }
                reply.add("buses", buses);
            } else {
                JsonObject bus = bus(ride.get("machineId").getAsLong());
                onBus(reply, ride, bus);
                reply.addProperty("bus", bus.get("bus").getAsString());
                reply.addProperty("machineId", bus.get("machineId").getAsLong());
                reply.add("teachers", teachers(bus));
                reply.addProperty("picturePath", base + student.get("picture").getAsString());
            }
        }
        json(exchange, reply);
    }

    /** POST token, studentId, machineId: where that bus is, and whether the child is on it (1) or got off it (2). */
    private static synchronized void byMachineAndStudent(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = LocalServers.multipart(exchange, LocalServers.body(exchange));
        JsonObject student = student(parts);
        JsonObject bus = bus(number(parts.get("machineId")));
        JsonObject reply = new JsonObject();
        reply.addProperty("state", student == null || bus == null ? 0 : 1);
        if (student != null && bus != null) {
            JsonObject ride = ride(student);
            if (ride != null && ride.get("machineId").getAsLong() == bus.get("machineId").getAsLong()) {
                onBus(reply, ride, bus);
            } else {
                reply.addProperty("onBus", 0);
                place(reply, last(bus));
            }
            reply.addProperty("bus", bus.get("bus").getAsString());
            reply.addProperty("machineId", bus.get("machineId").getAsLong());
        }
        json(exchange, reply);
    }

    /** POST token, machineId: the teachers on a bus of the token's school. */
    private static synchronized void teachersByMachine(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = LocalServers.multipart(exchange, LocalServers.body(exchange));
        String token = text(parts.get("token"));
        JsonObject bus = bus(number(parts.get("machineId")));
        boolean known = false;
        for (JsonElement element : data.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            known |= bus != null && student.get("token").getAsString().equals(token)
                    && student.get("school").equals(bus.get("school"));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("state", known ? 1 : 0);
        if (known) {
            reply.add("teachers", teachers(bus));
        }
        json(exchange, reply);
    }

    private static void file(HttpExchange exchange) throws IOException {
        Path path = Paths.get("stubs", "localserver").resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (path.startsWith(Paths.get("stubs", "localserver", "bus")) && Files.isRegularFile(path)) {
            LocalServers.reply(exchange, 200, Files.readAllBytes(path));
        } else {
            LocalServers.reply(exchange, 404, new byte[0]);
        }
    }

    /** The student the studentId names, if the token is that student's parent's. */
    private static JsonObject student(Map<String, byte[]> parts) {
        String id = text(parts.get("studentId"));
        String token = text(parts.get("token"));
        for (JsonElement element : data.getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            if (student.get("studentId").getAsString().equals(id) && student.get("token").getAsString().equals(token)) {
                return student;
            }
        }
        return null;
    }

    private static JsonObject ride(JsonObject student) {
        JsonElement ride = student.get("ride");
        return ride == null || ride.isJsonNull() ? null : ride.getAsJsonObject();
    }

    /** onBus 1 where the bus is, or 2 where and when the child got off. */
    private static void onBus(JsonObject reply, JsonObject ride, JsonObject bus) {
        if (ride.has("offTime")) {
            reply.addProperty("onBus", 2);
            place(reply, ride.getAsJsonArray("offAt"));
            reply.addProperty("signTime", ride.get("offTime").getAsLong());
        } else {
            reply.addProperty("onBus", 1);
            place(reply, last(bus));
        }
    }

    private static JsonObject bus(long machineId) {
        for (JsonElement element : data.getAsJsonArray("buses")) {
            if (element.getAsJsonObject().get("machineId").getAsLong() == machineId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray last(JsonObject bus) {
        JsonArray positions = bus.getAsJsonArray("positions");
        return positions.get(positions.size() - 1).getAsJsonArray();
    }

    private static void place(JsonObject reply, JsonArray latLng) {
        reply.addProperty("x", latLng.get(0).getAsDouble());
        reply.addProperty("y", latLng.get(1).getAsDouble());
    }

    private static JsonArray teachers(JsonObject bus) {
        JsonArray list = new JsonArray();
        for (JsonElement id : bus.getAsJsonArray("teachers")) {
            for (JsonElement element : data.getAsJsonArray("teachers")) {
                JsonObject teacher = element.getAsJsonObject();
                if (teacher.get("id").equals(id)) {
                    JsonObject shown = new JsonObject();
                    shown.addProperty("nick", teacher.get("nick").getAsString());
                    shown.addProperty("mobile", teacher.get("mobile").getAsString());
                    list.add(shown);
                }
            }
        }
        return list;
    }

    /** The reply as the app API sends it, JSON in UTF-8 (which HttpUtils reads by the charset it names). */
    private static void json(HttpExchange exchange, JsonObject reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        LocalServers.reply(exchange, reply.toString());
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private static long number(byte[] part) {
        try {
            return Long.parseLong(text(part));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
