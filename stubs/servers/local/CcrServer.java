// Stand-in server (not the real service): the CCR client registry and the services that take its sessions (service discovery, UPS), run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CCR registry and two services behind it.
 * <ul>
 * <li>{@code POST /ccr/token} ({"client_uuid", "client_password"}) signs a client in that
 * {@link #addClient} made known: {"access_token" (the client's own), "session_id" (new each time),
 * "expires_in"}; any other gets 401.
 * <li>{@code POST /doorman} (service discovery) answers {"allowed_apis": {"dis2": {"analytics":
 * {"service_url", "headers"}}}} for a request with a session this registry handed out (bearer) or
 * with the simple credentials it was made with, the headers carrying a new analytics token each
 * time ({@link #analyticsTokens}); any other gets 401.
 * <li>{@code POST /ups/<tenant>/pns} ({"pns_id"}) registers the push id for a bearer access token
 * and answers {"installation_id", "safe_profile_name"}; a known id gets 304.
 * <li>{@code /cosmos/<tenant>/node} (POST, PATCH by override) keeps the node's push id (204) and
 * {@code GET /cosmos/<tenant>/settings?view=merged} answers {"data": {@link #rules}} with an ETag,
 * or 304 when the request names the current one; both take a bearer session.
 * </ul>
 * Runs point the app at it through the system properties ccr_registration_url,
 * service_discovery_url, ups_url and cosmos_url.
 */
public final class CcrServer extends LocalServer {
    private final String username;
    private final String password;
    private final String analyticsUrl;
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The merged family rules Cosmos hands out. */
    public volatile String rules = "{}";
    /** Cosmos' answers to the settings requests, in order. */
    public final java.util.List<Integer> settingsAnswers = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The analytics tokens the service discovery handed out, in order. */
    public final java.util.List<String> analyticsTokens = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Push ids registered at UPS, by access token's client, and told to Cosmos (key "node"). */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();

    public CcrServer(String username, String password, String analyticsUrl) throws IOException {
        super("/");
        this.username = username;
        this.password = password;
        this.analyticsUrl = analyticsUrl;
    }

    public void addClient(String uuid, String password) {
        clients.put(uuid, password);
    }

    public String url(String service) {
        return address("/" + service);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (path.startsWith("/cosmos/") && sessions.containsKey(bearer)) {
                if (path.endsWith("/node")) {
                    pushIds.put("node", request.getString("pns_id"));
                    reply(exchange, 204, new byte[0]);
                    return;
                }
                String etag = "\"" + Integer.toHexString(rules.hashCode()) + "\"";
                int status = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
                settingsAnswers.add(status);
                exchange.getResponseHeaders().add("ETag", etag);
                reply(exchange, status, status == 304 ? new byte[0] : new JSONObject().put("data", new JSONObject(rules)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ccr/token")) {
                String uuid = request.optString("client_uuid");
                if (!request.optString("client_password").equals(clients.get(uuid))) {
                    reply(exchange, 401, new JSONObject());
                    return;
                }
                String session = UUID.randomUUID().toString();
                // a client keeps its access token; each sign-in gets a new session
                String token = "token-" + uuid;
                sessions.put(session, uuid);
                tokens.put(token, uuid);
                reply(exchange, 200, new JSONObject().put("access_token", token).put("session_id", session).put("expires_in", 3600));
            } else if (path.equals("/doorman")) {
                JSONObject credentials = request.optJSONObject("credentials");
                boolean simple = credentials != null && username.equals(credentials.optString("username"))
                        && password.equals(credentials.optString("password_sha1"));
                if (!simple && !sessions.containsKey(bearer)) {
                    reply(exchange, 401, new JSONObject());
                    return;
                }
                String analyticsToken = UUID.randomUUID().toString();
                analyticsTokens.add(analyticsToken);
                JSONObject analytics = new JSONObject().put("service_url", analyticsUrl)
                        .put("headers", new JSONObject().put("Authorization", "Bearer " + analyticsToken));
                reply(exchange, 200, new JSONObject().put("allowed_apis",
                        new JSONObject().put("dis2", new JSONObject().put("analytics", analytics))));
            } else if (path.startsWith("/ups/") && path.endsWith("/pns") && tokens.containsKey(bearer)) {
                String client = tokens.get(bearer);
                String pnsId = request.getString("pns_id");
                if (pnsId.equals(pushIds.put(client, pnsId))) {
                    reply(exchange, 304, new byte[0]);
                    return;
                }
                reply(exchange, 200, new JSONObject().put("installation_id", "inst-" + client).put("safe_profile_name", "Profile of " + client));
            } else {
                reply(exchange, 401, new JSONObject());
            }
        } catch (JSONException e) {
            reply(exchange, 400, new JSONObject());
        }
    }

}
