package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the start area's servers (see LocalServers).
 */
public class StartServers {

    static void start(HttpServer http, String base) {
    }
}
