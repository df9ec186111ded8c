package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the camera list and player (camera/ and video/ HTTP services)'s servers (see LocalServers).
 */
public class CameraServers {

    static void start(HttpServer http, String base) {
    }
}
