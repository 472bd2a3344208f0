// Stand-in server (not the real service): the licence, activation and update server, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server that activates subscription codes and answers update requests
 * (UpdateRequestBuilder, RegistrationClient). It always refuses: every request gets 403 Forbidden.
 * It keeps each request's query, so a test can see what was asked. Runs point the app at it
 * through the system property update_server_url.
 */
public final class LicenceServer extends LocalServer {
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        super("/");
    }

    public String url() {
        return address("/avs-web/AVS");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        reply(exchange, 403, new byte[0]);
    }

}
