package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the camera area's servers (see LocalServers).
 */
public class CameraServers {

    static void start(HttpServer http, String base) {
    }
}
