package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the bus area's servers (see LocalServers).
 */
public class BusServers {

    static void start(HttpServer http, String base) {
    }
}
