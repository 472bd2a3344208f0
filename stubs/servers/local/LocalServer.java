// Stand-in servers' common part (not a real service): an HTTP server on this machine's loopback address.
package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The part the stand-in servers share: an HTTP server on a free port of the loopback address that
 * hands the requests under one path to {@link #handle}, the address of a path on it, and stopping.
 */
abstract class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer(String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    /** The address of the path on this server, e.g. http://localhost:4711/nrs/url. */
    final String address(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** Answers with the status and body (no body when it is empty) and ends the exchange. */
    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Answers with the status and the JSON body. */
    static void reply(HttpExchange exchange, int status, org.json.JSONObject body) throws IOException {
        reply(exchange, status, body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
