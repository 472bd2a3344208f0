// Stand-in server (not the real service): the web reputation (NRS) URL lookup, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the reputation service that WebReputationManager asks about an address. A GET with
 * ?url=... is answered with {"u1":{"c":{category: rating, ...},"ttl":"60000"}}, the ratings that
 * {@link #rate} gave that address's host; a host it wasn't given gets no categories. Runs point
 * the app at it through the system property nrs_url.
 */
public final class UrlReputationServer extends LocalServer {
    private final Map<String, JSONObject> ratings = new ConcurrentHashMap<>();

    public UrlReputationServer() throws IOException {
        super("/");
    }

    public String url() {
        return address("/nrs/url");
    }

    /** Gives the host its category ratings. */
    public void rate(String host, Map<String, Integer> categories) {
        ratings.put(host, new JSONObject(categories));
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String url = query != null && query.startsWith("url=") ? URLDecoder.decode(query.substring(4), "UTF-8") : null;
        int status = "GET".equals(exchange.getRequestMethod()) && url != null ? 200 : 400;
        byte[] reply = new byte[0];
        if (status == 200) {
            String host = java.net.URI.create(url).getHost();
            JSONObject categories = ratings.getOrDefault(host, new JSONObject());
            try {
                reply = new JSONObject().put("u1", new JSONObject().put("c", categories).put("ttl", "60000"))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, reply);
    }

}
