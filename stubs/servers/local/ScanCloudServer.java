// Stand-in server (not the real service): the scan engine's cloud, run on this machine by the tests.
package local;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers the scan engine (app.scan.AuthSession and the scanners) talks to. It
 * listens on this machine and serves:
 * <ul>
 * <li>POST /doorman: the sign-in. A body {"auth_type":"simple","credentials":{"username",
 * "password_sha1"}} with the account it was given gets a new session token and the address of
 * each service asked for in "request_apis" ({"token", "apis": {name: {"url"}}}); any other
 * account gets 401.</li>
 * <li>POST /lorsp/fr: the reputation lookup. With the session's bearer token, the body lists one
 * key (a hash) per line and the reply holds, for each key, its verdict ({"fso_r": version,
 * "ttls": seconds, "infname2": name}), or {"fso_r": -1} (no rating, in none of the bands) for a
 * key it has none for. Without a valid token: 401.</li>
 * <li>POST /scan/fso_rest: the scanbox's metadata scan. With the session's token, the (gzip) JSON
 * facts of a file are kept, and the scanbox's verdict on its "sha1" comes back as {"result":
 * {"verdict", "label", "hits"}}; a file it has no verdict on is clean with no hits. Without a
 * valid token: 401.</li>
 * <li>POST /obus/{service}[/meta]: the upload service (samples' metadata, telemetry). With the
 * session's token, the JSON body is kept under the service's name; without: 401.</li>
 * </ul>
 * {@link #expireSessions} ends every session, as the server's own expiry would. Verdicts are what
 * the test gives with {@link #putVerdict} and {@link #putScanboxVerdict};
 * lookups are counted and scanned files kept. Runs point the engine at it through the system property doorman_url.
 */
public final class ScanCloudServer extends LocalServer {
    private final String username;
    private final String passwordSha1;
    private final Map<String, JSONObject> verdicts = new HashMap<>();
    private final Map<String, Boolean> tokens = new HashMap<>();
    private int lookups;
    private final java.util.List<JSONObject> scanned = new java.util.ArrayList<>();
    private final Map<String, JSONObject> scanboxVerdicts = new HashMap<>();
    private final Map<String, java.util.List<JSONObject>> uploads = new HashMap<>();

    public ScanCloudServer(String username, String password) throws IOException {
        super("/");
        this.username = username;
        this.passwordSha1 = sha1(password);
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String base() {
        return address("/");
    }

    /** The sign-in address. */
    public String doormanUrl() {
        return base() + "doorman";
    }

    /** Gives the key (a lowercase hex hash) a verdict: version 90-100 malware, 10-89 PUA, 0-9 clean. */
    public synchronized void putVerdict(String key, int version, int ttlSeconds, String name) {
        try {
            verdicts.put(key, new JSONObject().put("fso_r", version).put("ttls", ttlSeconds).put("infname2", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Gives the scanbox a verdict (infected, grayware, suspected, clean...) on the file with that SHA-1. */
    public synchronized void putScanboxVerdict(String sha1, String verdict, String label) {
        try {
            scanboxVerdicts.put(sha1, new JSONObject().put("verdict", verdict).put("label", label).put("hits", 1));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The bodies uploaded to the service, in order. */
    public synchronized java.util.List<JSONObject> uploads(String service) {
        return new java.util.ArrayList<>(uploads.getOrDefault(service, java.util.Collections.emptyList()));
    }

    /** Ends every session; the next request with an old token gets 401. */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    /** How many reputation lookups were answered. */
    public synchronized int lookups() {
        return lookups;
    }

    /** The facts of each file the scanbox was asked about, in order. */
    public synchronized java.util.List<JSONObject> scanned() {
        return new java.util.ArrayList<>(scanned);
    }

    private boolean signedIn(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && tokens.containsKey(authorization.replaceFirst("^Bearer ", ""));
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        java.io.InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String reply = "{}";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (path.equals("/doorman")) {
                JSONObject request = new JSONObject(body);
                JSONObject credentials = request.optJSONObject("credentials");
                if (credentials != null && username.equals(credentials.optString("username"))
                        && passwordSha1.equalsIgnoreCase(credentials.optString("password_sha1"))) {
                    String token = UUID.randomUUID().toString();
                    synchronized (this) {
                        tokens.put(token, true);
                    }
                    JSONObject apis = new JSONObject();
                    JSONObject asked = request.optJSONObject("request_apis");
                    for (java.util.Iterator<String> names = asked == null ? java.util.Collections.emptyIterator() : asked.keys(); names.hasNext(); ) {
                        String name = names.next();
                        apis.put(name, new JSONObject().put("url", base() + name));
                    }
                    reply = new JSONObject().put("token", token).put("apis", apis).toString();
                    status = 200;
                } else {
                    status = 401;
                }
            } else if (path.equals("/lorsp/fr")) {
                synchronized (this) {
                    if (!signedIn(exchange)) {
                        status = 401;
                    } else {
                        JSONObject answer = new JSONObject();
                        for (String key : body.split("\n")) {
                            JSONObject verdict = verdicts.get(key.trim().toLowerCase());
                            answer.put(key, verdict != null ? verdict : new JSONObject().put("fso_r", -1));
                        }
                        lookups++;
                        reply = answer.toString();
                        status = 200;
                    }
                }
            } else if (path.equals("/scan/fso_rest")) {
                synchronized (this) {
                    if (!signedIn(exchange)) {
                        status = 401;
                    } else {
                        JSONObject facts = new JSONObject(body);
                        scanned.add(facts);
                        JSONObject result = scanboxVerdicts.get(facts.optString("sha1").toLowerCase());
                        if (result == null) {
                            result = new JSONObject().put("verdict", "clean").put("hits", 0);
                        }
                        reply = new JSONObject().put("result", result).toString();
                        status = 200;
                    }
                }
            } else if (path.startsWith("/obus/")) {
                synchronized (this) {
                    if (!signedIn(exchange)) {
                        status = 401;
                    } else {
                        String service = path.substring("/obus/".length()).replaceFirst("/meta$", "");
                        uploads.computeIfAbsent(service, name -> new java.util.ArrayList<>()).add(new JSONObject(body));
                        status = 200;
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
