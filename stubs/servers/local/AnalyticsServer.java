// Stand-in server (not the real service): the analytics intake, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the analytics (data pipeline) service that app.scan.AppState posts to. It listens
 * on this machine; its address and token reach the app as the Doorman reply gives them
 * (serviceUrl, headers). It takes POSTs at /tenant/{tenant}/topic/analytics/contentformat/
 * base-v2-client whose body (gzip when so marked) is a JSON array of events, refuses a request
 * without its bearer token (401) and keeps the events it accepted.
 */
public final class AnalyticsServer extends LocalServer {
    private final String token;
    private final List<JSONObject> events = new ArrayList<>();

    public AnalyticsServer(String token) throws IOException {
        super("/tenant/");
        this.token = token;
    }

    public String url() {
        return address("/");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 7 || !"topic".equals(path[3])
                || !"analytics".equals(path[4]) || !"base-v2-client".equals(path[6])) {
            status = 404;
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            try {
                JSONArray batch = new JSONArray(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (events) {
                    for (int i = 0; i < batch.length(); i++) {
                        events.add(batch.getJSONObject(i));
                    }
                    events.notifyAll();
                }
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] reply = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        reply(exchange, status, reply);
    }

    /** The events received so far, once at least count have arrived or timeoutMs has passed. */
    public List<JSONObject> awaitEvents(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(events);
        }
    }

}
