package localserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Local replacement for the chat area's servers (see LocalServers).
 */
public class ChatServers {

    static void start(HttpServer http, String base) {
    }
}
