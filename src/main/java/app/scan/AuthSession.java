/*
 * Keeps one session per instance: the first address, parameter or header lookup calls
 * ensureSession, which signs in under the object's lock and stores the reply entry of each offered
 * service; later lookups read those entries until invalidate, refresh or abort clears them. The
 * token is kept both in the instance and in a static field, so the static query helpers can add it
 * without an instance. Each sign-in attempt is counted, and report moves the counters into the
 * next file record.
 */
package app.scan;

import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The scan engine's session with its servers. It signs in at the authentication ("doorman")
 * server whose address is the setting ULSETT_z37, with the account ULSETT_z13/ULSETT_z14 (or the
 * token ULSETT_z36 in scan mode 2), and asks for the services the engine uses ("lorsp" reputation,
 * "scan" scanbox, "obus" uploads). The reply gives each service's address, query parameters and
 * headers, and a session token. Until a session exists every address lookup signs in first; when
 * the server cannot be reached the lookup throws UltralightAuthNetworkException, when it refuses
 * the account UltralightAuthenticationException. The sign-ins made while a file was judged go
 * with that file's record (ScanResult.karmaStats) into the telemetry's doorman counters.
 */
public class AuthSession implements AuthClient, ReportSink {
    /**
     * The services requested at every sign-in, and the only ones kept from the reply.
     */
    private static final String[] SERVICES = {"lorsp", "scan", "obus"};

    /** Token of the current session, for the static appendToken. */
    private static volatile String currentToken;

    /** Service name to its reply entry: "url", optional "params" and "headers" objects. */
    private final Map<String, JSONObject> services = new HashMap<>();
    /**
     * Set from the reply's token field; null before sign-in, after invalidate, or when the reply
     * has none.
     */
    private String token;
    /** The sign-ins since the last file's record took them. */
    private CloudStats signIns = new CloudStats();

    // --- session ---

    /** The token of the current session; empty before a successful sign-in. */
    public static String getSessionToken() {
        String value = currentToken;
        return value == null ? "" : value;
    }

    /** Signs in (when there is no session) and checks that the session offers the service. */
    @Override
    public final void authenticate(String service, String function)
            throws UltralightAuthenticationException, UltralightAuthNetworkException {
        // The built address is discarded; the lookup is made for the sign-in it triggers and for
        // the exception it throws when the service is missing.
        getUrl(service, function);
    }

    /** Signs in with the given account and fetches the service addresses. */
    private synchronized void signIn(String username, String password)
            throws UltralightAuthenticationException, UltralightAuthNetworkException {
        String server = Settings2.getInstance().getString("ULSETT_z37");
        if (TextUtils.isEmpty(server)) {
            throw new UltralightAuthNetworkException("No authentication server set");
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            throw new UltralightAuthenticationException("Username or password for the service not set.");
        }
        // The doorman client gets the lowercase hex SHA-1 of the password, not the password
        // itself.
        String passwordSha1 = DigestUtil.digestHex(DigestUtil.DigestAlgorithm.SHA1, password).toLowerCase();
        String userAgent = UserAgentProvider.getUserAgent(ScannerService.getContext());
        DoormanClient2 doorman = new DoormanClient2(server, null, HttpClientFactory.create(), userAgent,
                new ActivationCodes(), username, passwordSha1);
        HashMap<String, Integer> request = new HashMap<>();
        for (String service : SERVICES) {
            request.put(service, 1);
        }
        DoormanClient2.ServiceResult result = doorman.requestServiceInfo(request);
        // Every reply is counted, failed ones too, with its HTTP status, before the outcome is
        // judged.
        signIns.requestCount++;
        signIns.statusCodes.add(result.httpResult);
        if (result.httpResult != 200 || result.jsonObject == null) {
            signIns.errorCount++;
            // 401 and 403 are refusals of the account; anything else means no usable answer.
            if (result.httpResult == 401 || result.httpResult == 403) {
                throw new UltralightAuthenticationException("Authentication refused: HTTP " + result.httpResult);
            }
            throw new UltralightAuthNetworkException("Authentication server not reached: HTTP " + result.httpResult);
        }
        signIns.responseCount++;
        // Old entries are dropped only once a usable reply is in hand.
        services.clear();
        JSONObject apis = result.jsonObject.optJSONObject("apis");
        // The entries may sit under an apis object or at the top level of the reply.
        if (apis == null) {
            apis = result.jsonObject;
        }
        for (String service : SERVICES) {
            JSONObject entry = apis.optJSONObject(service);
            // An entry without a url is dropped, and service() later reports it as not offered; if
            // no entry has a url, services stays empty and every lookup signs in again.
            if (entry != null && !TextUtils.isEmpty(entry.optString("url"))) {
                services.put(service, entry);
            }
        }
        token = result.jsonObject.optString("token", null);
        // Copied to the static field so appendToken, which has no instance, uses the newest
        // session's token.
        currentToken = token;
    }

    /** Drops the session and signs in again at once; a failure leaves no session. */
    public final void refresh() {
        invalidate();
        try {
            // Errors are logged and swallowed, so callers of refresh never see a sign-in failure;
            // the next lookup then signs in again.
            ensureSession();
        } catch (UltralightAuthenticationException | UltralightAuthNetworkException e) {
            Logger.warn("Ultralight", "Session refresh failed: " + e.getMessage());
        }
    }

    /** Drops the session; the next lookup signs in again. */
    public final synchronized void invalidate() {
        services.clear();
        token = null;
        // Clearing the static token too stops appendToken from adding a dropped session's token.
        currentToken = null;
    }

    /** Gives up the session (the engine stops its network work). */
    public final void abort() {
        invalidate();
    }

    private synchronized JSONObject service(String service)
            throws UltralightAuthenticationException, UltralightAuthNetworkException {
        // Holding this object's lock through ensureSession makes concurrent lookups wait for one
        // sign-in instead of each starting their own.
        ensureSession();
        JSONObject entry = services.get(service);
        if (entry == null) {
            throw new UltralightAuthNetworkException("Service not offered: " + service);
        }
        return entry;
    }

    private synchronized void ensureSession() throws UltralightAuthenticationException, UltralightAuthNetworkException {
        // A session counts as present whenever at least one service entry is stored.
        if (!services.isEmpty()) {
            return;
        }
        Settings2 settings = Settings2.getInstance();
        if (settings.getLong("ULSETT_z27") == 2) {
            String accountToken = settings.getString("ULSETT_z36");
            // In mode 2 the literal user name "token" is sent with the ULSETT_z36 value as the
            // password.
            signIn("token", accountToken);
        } else {
            signIn(settings.getString("ULSETT_z13"), settings.getString("ULSETT_z14"));
        }
    }

    /** Hands the sign-ins made since the last record to this file's record, for the telemetry. */
    @Override
    public synchronized void report(ScanResult result) {
        // A record gets the counters only when a sign-in happened since the last hand-over; the
        // fresh object restarts the count for the next file.
        if (result != null && signIns.requestCount > 0) {
            result.karmaStats = signIns;
            signIns = new CloudStats();
        }
    }

    // --- addresses ---

    /** The address of a function of a service: the service's address, then "/" and the name. */
    public final String getUrl(String service, String name)
            throws UltralightAuthenticationException, UltralightAuthNetworkException {
        String base = service(service).optString("url");
        // A slash is added only when missing: base x/scan or x/scan/ with fso_rest both give
        // x/scan/fso_rest.
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /** The query parameters the server gave for the service (empty when none). */
    public final Map<String, String> getParams(String service, String name) throws UltralightAuthenticationException {
        try {
            return toMap(service(service).optJSONObject("params"));
        } catch (UltralightAuthNetworkException e) {
            return new HashMap<>();
        }
    }

    /** The headers the server gave for the service, plus the session's bearer token. */
    public final Map<String, String> getHeaders(String service, String name) throws UltralightAuthenticationException {
        Map<String, String> headers;
        try {
            headers = toMap(service(service).optJSONObject("headers"));
        } catch (UltralightAuthNetworkException e) {
            headers = new HashMap<>();
        }
        // The token is read under the lock, since invalidate and signIn change it under the same
        // lock.
        synchronized (this) {
            if (!TextUtils.isEmpty(token)) {
                headers.put("Authorization", "Bearer " + token);
            }
        }
        return headers;
    }

    /**
     * Opens the query string of a scanbox address: whether the scan was asked for by the user,
     * then the session token when the setting ULSETT_a4 asks for it.
     */
    public final void appendAuth(StringBuilder builder, boolean isManual) {
        // The query always opens here, so the token follows with &: a manual scan with token abc
        // gives ?manual=1&token=abc.
        builder.append("?manual=").append(isManual ? "1" : "0");
        if (Settings2.getInstance().getBoolean("ULSETT_a4")) {
            appendToken(builder, false);
        }
    }

    // --- query helpers ---

    /** Appends the parameters, URL-encoded; first says whether the query string is still closed. */
    public static void appendParams(StringBuilder builder, Map<String, String> params, boolean first) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Only the first appended parameter can take ?; params a=1 and b=2 with first true
            // give ?a=1&b=2, in the map's iteration order.
            appendSeparator(builder, first);
            builder.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            first = false;
        }
    }

    /** Appends the current session token as the "token" parameter (nothing without a session). */
    public static void appendToken(StringBuilder builder, boolean first) {
        String value = currentToken;
        if (!TextUtils.isEmpty(value)) {
            appendSeparator(builder, first);
            builder.append("token=").append(encode(value));
        }
    }

    /** Appends "?" before the first parameter and "&" before any other. */
    public static void appendSeparator(StringBuilder builder, boolean first) {
        builder.append(first ? '?' : '&');
    }

    private static String encode(String value) {
        try {
            // A null value is encoded as empty, giving key= rather than failing.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values that are not strings are turned into text by optString.
                map.put(key, json.optString(key));
            }
        }
        return map;
    }
}
