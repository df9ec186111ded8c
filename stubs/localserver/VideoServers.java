package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the video SDK's servers (master login, command server, relay) (see LocalServers).
 */
public class VideoServers {

    static void start(HttpServer http, String base) {
    }
}
