// Stand-in server (not the real service): the EULA version service, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the service that app.scan.EulaVersionFetcher asks for the version of the licence
 * terms in force. It listens on this machine and answers a GET with {"version": ...}, the version
 * of the terms it was given; other methods get 405. Runs point the app at it through the system
 * property eula_version_url.
 */
public final class EulaVersionServer extends LocalServer {
    private final String version;

    public EulaVersionServer(String version) throws IOException {
        super("/");
        this.version = version;
    }

    public String url() {
        return address("/eula/version");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        boolean get = "GET".equals(exchange.getRequestMethod());
        byte[] reply = (get ? "{\"version\":" + JSONObject.quote(version) + "}" : "{}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, get ? 200 : 405, reply);
    }

}
