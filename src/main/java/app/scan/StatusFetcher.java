/*
 * Looks up versions, endpoints and tokens for up to 50 services per call from a status endpoint
 * and caches the answers. fetchStatus picks entries with a negative version, and fetch posts their
 * names as newline-separated text to a URL built from the AuthSession. It then writes the outcome
 * into each RequestOptions and into the CacheDatabase. fetch returns an integer code and leaves
 * timing and error flags in fields, which fetchStatus maps to a FetchResult code. fetchStatus
 * clears cancelled at the start of each call, and fetch checks it inside synchronized blocks.
 */
package app.scan;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusFetcher {
    public HttpRequest request;
    public AuthSession client;
    /**
     * Public so another thread can set it; fetch checks it before building the request, before
     * executing it and before each entry, returning 103.
     */
    public boolean cancelled = false;
    private FetchListener listener;
    private long expireTime;
    private long startTime;
    private long endTime;
    private boolean networkTimedOut = false;
    /**
     * Cleared by any entry that lacks a result or a version, which turns an otherwise successful
     * fetch into ERROR.
     */
    private boolean allFound = true;
    private boolean timedOut;
    /**
     * Limits session refreshes after a 102 to two per fetchStatus call, which resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Static, yet reassigned by every constructor from CacheDatabase.getInstance.
     */
    static CacheDatabase store;

    public final static class FetchResult {
        public enum ResultCode {
            OK,
            OK_MORE_AVAILABLE,
            ERROR,
            ERROR_TIMEOUT,
            CANCELLED,
            EXPIRED,
            AUTHENTICATION_TIMEOUT,
            ERROR_NO_NETWORK,
        }
        public ResultCode code;
        public final long startTime;
        public final long endTime;
        public final long expireTime;
        /**
         * Arguments come in the order code, endTime, startTime, expireTime, which differs from the
         * field order; callers must keep it.
         */
        public FetchResult(ResultCode code,
                           long endTime,
                           long startTime,
                           long expireTime) {
            super();
            this.code = code;
            this.endTime = endTime;
            this.startTime = startTime;
            this.expireTime = expireTime;
        }
    }

    private final static String joinKeys(Map<String, DoormanClient2.RequestOptions> queryKeys) {
        StringBuilder query = new StringBuilder();
        // Every key ends with a newline, so keys a and b give a, newline, b, newline, in HashMap
        // iteration order.
        for (String queryKey : queryKeys.keySet()) {
            query.append(queryKey);
            query.append("\n");
        }
        return query.toString();
    }

    private int fetch(Map<String, DoormanClient2.RequestOptions> queryKeys, boolean cacheToDatabase) {
        // prepare for the new fetch
        networkTimedOut = false;
        allFound = true;
        startTime = 0;
        endTime = 0;
        expireTime = 0;
        int code;
        try {
            synchronized (this) {
                if (cancelled) {
                    return 103;
                }
                // build the query URI for the request endpoint
                StringBuilder query = new StringBuilder(client.getUrl("lorsp", "fr"));
                boolean first = true;
                // add session token to query parameters if the setting is enabled
                if (Settings2.getInstance().getBoolean("ULSETT_a4")) {
                    // When the token is appended first, the endpoint parameters below start with &
                    // instead of ?.
                    AuthSession.appendToken(query, true);
                    first = false;
                }
                // get the endpoint specific parameters
                Map<String, String> endpointParams = client.getParams("lorsp", "fr");
                // if any endpoint specific parameters were defined, append them to the query
                if (endpointParams != null && endpointParams.size() > 0) {
                    for (Map.Entry<String, String> param : endpointParams.entrySet()) {
                        query.append((first ? "?" : "&"));
                        query.append(param.getKey());
                        query.append("=");
                        query.append(param.getValue());
                        first = false;
                    }
                }
                String url = query.toString();
                final URL queryUrl = new URL(url);
                final Map<String, String> headers = client.getHeaders("lorsp", "fr");
                final String userAgent = UserAgentProvider.getUserAgent(ScannerService.getContext());
                this.request = new HttpRequest(queryUrl, 10000, "text/plain; charset=utf-8", headers, userAgent, false);
            }
            code = 103;
            if (!cancelled) {
                // A cancel between the synchronized block and here skips the request and keeps
                // 103.
                code = request.execute(joinKeys(queryKeys), 0);
            }
            // if session has expired try to fetch again after refreshing the session
            if (code == 102 && retryCount < 2) {
                retryCount++;
                client.refresh();
                code = fetch(queryKeys, cacheToDatabase);
            }
            else {
                // Times and timedOut are copied for non-zero codes as well, so fetchStatus can
                // report them on errors.
                String jsonMessage = request.responseBody.toString();
                // get the times from http-request
                startTime = request.startTime;
                endTime = request.endTime;
                expireTime = request.expireTime;
                timedOut = request.timedOut;

                if (code == 0) {
                    // process the response
                    JSONObject status = new JSONObject(jsonMessage);
                    // A long setting equal to 1 selects gen_r as the version field; any other
                    // value selects fso_r.
                    String xVersionSpecifier = ((Settings2.getInstance().getLong("ULSETT_z29") == 1) ? "gen_r" : "fso_r");
                    // this will extract the version and endpoint from jsonMessage (JSON object)
                    for (Map.Entry<String, DoormanClient2.RequestOptions> entry : queryKeys.entrySet()) {
                        synchronized (this) {
                            if (cancelled) {
                                return 103;
                            }
                        }
                        String query = entry.getKey();
                        if (query != null) {
                            DoormanClient2.RequestOptions data = entry.getValue();
                            // is query result from server response available?
                            // if it is not, negative error code is forwarded to the caller in the data holder
                            if (!status.has(query)) {
                                // Negative versions mark failures: -2 for a missing key, -3 for a
                                // null value and -4 for no version field. Because only negative
                                // versions are queried, these entries are picked again on the next
                                // round.
                                data.version = -2;
                                allFound = false;
                                continue;
                            }
                            // a null query value is forwarded as another negative error code
                            if (status.isNull(query)) {
                                data.version = -3;
                                allFound = false;
                                continue;
                            }
                            JSONObject data1 = status.getJSONObject(query);
                            String endpoint = null;
                            int version = 0;
                            int expiresMinutes = 0;
                            String spaceAvailable = null;
                            boolean needCache = cacheToDatabase;
                            if (data1.has(xVersionSpecifier)) {
                                version = data1.getInt(xVersionSpecifier);
                            }
                            else {
                                // Without a version the entry is not cached, but its endpoint and
                                // token are still copied.
                                needCache = false;
                                version = -4;
                                allFound = false;
                            }
                            data.version = version;
                            // the entry is cached only if it has a 'ttls' value
                            if (data1.has("ttls")) {
                                // ttls is treated as seconds below, so a ttls of 300 gives an
                                // expiry of the current time plus 300000 ms.
                                expiresMinutes = data1.getInt("ttls");
                            }
                            else {
                                needCache = false;
                            }
                            if (data1.has("infname2")) {
                                endpoint = data1.getString("infname2");
                                data.endpoint = endpoint;
                            }
                            // get the 'not_perm' value from the 'cert_limit' object
                            if (data1.has("cert_limit")) {
                                JSONObject limit1 = data1.getJSONObject("cert_limit");
                                if (limit1.has("not_perm")) {
                                    spaceAvailable = limit1.getString("not_perm");
                                    data.token = spaceAvailable;
                                }
                            }
                            // An entry is cached only with the caller's flag, a version field and
                            // a ttls.
                            if (needCache) {
                                store.openDatabase();
                                // the ttls is specified in seconds while cached 'expires' field is specified in milli seconds
                                long expires = expiresMinutes * 1000L + System.currentTimeMillis();
                                // create a record to be added into the cache
                                ScanCacheEntry entry0 = new ScanCacheEntry(query, expires, version, endpoint, 1, spaceAvailable);
                                store.put(entry0);
                            }
                        }
                    }
                    // 0 is returned even when some entries failed; allFound carries that failure
                    // to fetchStatus.
                    code = 0;
                }
            }
        }
        catch (final MalformedURLException e) {
            code = 100;
        }
        catch (final IOException e) {
            // I/O and auth-network failures both become 104 unless cancelled; only the latter sets
            // networkTimedOut, which leads to AUTHENTICATION_TIMEOUT.
            code = (cancelled ? 103 : 104);
        }
        catch (final JSONException e) {
            code = 100;
        }
        catch (final UltralightAuthenticationException e) {
            // An authentication failure thrown while building the request gives 102 straight away,
            // without the refresh retry above.
            code = (cancelled ? 103 : 102);
        }
        // send the "authentication time-out" detection result to caller as an error
        catch (final UltralightAuthNetworkException e) {
            networkTimedOut = true;
            code = (cancelled ? 103 : 104);
        }
        return code;
    }

    /**
     * Entries with a null or empty name, or a version of 0 or more, are skipped.
     */
    public FetchResult fetchStatus(List<DoormanClient2.RequestOptions> statusData) {
        this.cancelled = false;
        // Builds the query from the keys of the data collection
        final Map<String, DoormanClient2.RequestOptions> queryKeys = new HashMap<>();
        // Find out which of the not-found items can be queried at this point of time
        Iterator<DoormanClient2.RequestOptions> iter = statusData.iterator();
        while (iter.hasNext()) {
            final DoormanClient2.RequestOptions data = iter.next();
            final String query = data.serviceName;
            if (query != null && query.length() != 0) {
                // only items without a known version are queried
                if (data.version < 0) {
                    // Entries with the same name share one key, and only the last one put receives
                    // the result.
                    queryKeys.put(query, data);
                }
            }
            // limit to 50 items per round
            if (queryKeys.size() == 50) {
                break;
            }
        }
        final int items = queryKeys.size();
        if (items != 0) {
            retryCount = 0;
            int code = fetch(queryKeys, true);
            if (code == 0) {
                FetchResult.ResultCode code1;
                // More entries are checked before allFound, so a round with failures that stopped
                // at 50 still reports OK_MORE_AVAILABLE.
                if (iter.hasNext()) {
                    code1 = FetchResult.ResultCode.OK_MORE_AVAILABLE;
                    return new FetchResult(code1, endTime, startTime, expireTime);
                }
                else if (!allFound) {
                    code1 = FetchResult.ResultCode.ERROR;
                    return new FetchResult(code1, endTime, startTime, expireTime);
                }
                else {
                    code1 = FetchResult.ResultCode.OK;
                    return new FetchResult(code1, endTime, startTime, expireTime);
                }
            }
            else if (code == 103) {
                return new FetchResult(FetchResult.ResultCode.CANCELLED, endTime, startTime, expireTime);
            }
            else if (code == 102) {
                return new FetchResult(FetchResult.ResultCode.EXPIRED, endTime, startTime, expireTime);
            }
            else if (code == 104 && timedOut == true) {
                return new FetchResult(FetchResult.ResultCode.ERROR_TIMEOUT, endTime, startTime, expireTime);
            }
            else if (code == 104 && networkTimedOut == true) {
                return new FetchResult(FetchResult.ResultCode.AUTHENTICATION_TIMEOUT, endTime, startTime, expireTime);
            }
            else {
                return new FetchResult(FetchResult.ResultCode.ERROR, endTime, startTime, expireTime);
            }
        }
        // With nothing to query the result is OK and carries the times left by the previous fetch,
        // or zeros if none ran.
        return new FetchResult(FetchResult.ResultCode.OK, endTime, startTime, expireTime);
    }

    public StatusFetcher(AuthSession client) {
        this.listener = new FetchListener();
        this.store = CacheDatabase.getInstance(ScannerService.getContext());
        this.client = client;
    }
}
