// Stand-in server (not the real service): the tenant's push-notification (PNS) server, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push server that app.PushRegistrar talks to. A POST of
 * {"device_token", "platform", "application_id"} registers the device and is answered with
 * {"client_id": ...}, one per device token; a POST to .../unsubscribe with the device token forgets
 * it (204), an unknown token gets 404. {@link #registered} holds the registered tokens and their
 * client ids. Runs point the app at it through the system property push_server_url.
 */
public final class PushServer extends LocalServer {
    public final Map<String, String> registered = new ConcurrentHashMap<>();

    public PushServer() throws IOException {
        super("/");
    }

    public String url() {
        return address("/api/pns/client/register/v1/");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        byte[] reply = new byte[0];
        int status;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String token = new JSONObject(body.toString("UTF-8")).getString("device_token");
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (exchange.getRequestURI().getPath().endsWith("/unsubscribe")) {
                status = registered.remove(token) != null ? 204 : 404;
            } else {
                String clientId = registered.computeIfAbsent(token, t -> "pns-client-" + (registered.size() + 1));
                reply = new JSONObject().put("client_id", clientId).toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
        }
        reply(exchange, status, reply);
    }

}
