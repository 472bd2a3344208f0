// Stand-in server (not the real service): the licence, activation and update server, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server that activates subscription codes and answers update requests
 * (UpdateRequestBuilder, RegistrationClient). It always refuses: every request gets 403 Forbidden.
 * It keeps each request's query, so a test can see what was asked. Runs point the app at it
 * through the system property update_server_url.
 */
public final class LicenceServer implements AutoCloseable {
    private final HttpServer server;
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/avs-web/AVS";
    }

    private void handle(HttpExchange exchange) throws IOException {
        queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        exchange.sendResponseHeaders(403, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
