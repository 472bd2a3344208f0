/*
 * Asks a server for service information by posting a JSON list of requested APIs and versions to
 * one URL, authenticated either by a bearer session ID from the token provider or, when there is
 * no provider, by simple credentials placed in the body. requestServiceInfo builds the body,
 * checks the session, and calls postRequest in a loop until it gets a 200 or no retry is allowed.
 * postRequest performs a single exchange and stores any Retry-After seconds in retryAfter, which
 * shouldRetry consumes and resets. ServiceResult carries the status and, after a parsed 200, the
 * JSON reply.
 */
package app.scan;

import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoormanClient2 {
    private final String doormanUrl;
    private final CcrClient tokenProvider;
    private final HttpClientFactory connectionFactory;
    private final String userAgent;
    private final ActivationCodes retryFactory;
    private final String simpleUsername;
    private final String simplePassword;
    /**
     * Retry-After seconds from the last 429 response. postRequest sets it and shouldRetry reads
     * and zeroes it, and all calls on this client share it.
     */
    private int retryAfter;

    public DoormanClient2(String doormanUrl, CcrClient tokenProvider,
                          HttpClientFactory connectionFactory, String userAgent,
                          ActivationCodes retryFactory,
                          String simpleUsername, String simplePassword) {
        this.doormanUrl = doormanUrl;
        this.tokenProvider = tokenProvider;
        this.connectionFactory = connectionFactory;
        this.userAgent = userAgent;
        this.retryFactory = retryFactory;
        this.simpleUsername = simpleUsername;
        this.simplePassword = simplePassword;
    }

    /**
     * Each map entry becomes one request_apis member, so {scan=3} gives
     * {"request_apis":{"scan":{"version":3}}}. An empty map sends an empty object, and a null
     * version throws NullPointerException on unboxing.
     */
    public final ServiceResult requestServiceInfo(HashMap<String, Integer> services) {
        try {
            ServiceResult result2;
            JSONObject requestApis = new JSONObject();
            for (Map.Entry<String, Integer> pair : services.entrySet()) {
                String serviceName = pair.getKey();
                int version = pair.getValue();
                requestApis.put(serviceName,
                        new JSONObject().put("version", version));
            }
            JSONObject json = new JSONObject();
            json.put("request_apis", requestApis);
            ServiceResult result = new ServiceResult(200);
            // A null or blank session ID replaces the default 200 with the provider's status. If
            // that status is 401, the 401 is returned before any request is made.
            if (tokenProvider != null) {
                String sessionId = tokenProvider.getSessionId();
                boolean isEmpty = sessionId == null || Strings.isBlank(sessionId);
                if (isEmpty) {
                    result2 = new ServiceResult(tokenProvider.getStatus());
                } else {
                    result2 = result;
                }
            } else {
                result2 = result;
            }

            if (result2.httpResult != 200) {
                return result2;
            }

            RetryBackoff retryManager = new RetryBackoff();

            try {
                while (true) {
                    result2 = this.postRequest(json);

                    // With a provider, a non-200 provider status returns the 401. Otherwise one
                    // more post is made and its result goes through the checks below. Without a
                    // provider, a 401 goes straight to the retry decision.
                    if (result2.httpResult == 401) {
                        if (tokenProvider != null) {
                            int refreshStatus = tokenProvider.getStatus();
                            if (refreshStatus != 200) {
                                return result2;
                            }
                            result2 = this.postRequest(json);
                        }
                    }

                    if (result2.httpResult == 200) {
                        return result2;
                    }

                    // shouldRetry runs first so that a 429 with Retry-After sleeps and retries
                    // before the back-off's own wait is asked for.
                    if (this.shouldRetry(result2.httpResult) || retryManager.awaitNext()) {
                        // Reposts the same json. In simple mode the credential keys are put again,
                        // replacing the earlier values.
                        continue;
                    } else {
                        return result2;
                    }
                }
            } catch (IOException e) {
                // postRequest lets only the MalformedURLException from building the URL escape, so
                // a malformed doormanUrl ends here as 400.
                return new ServiceResult(400);
            }
        } catch (JSONException e) {
            // JSONException from building the body is rethrown unchecked rather than declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Failures during the exchange are caught and become a ServiceResult holding 400 or whatever
     * response code the connection can still give.
     */
    private ServiceResult postRequest(JSONObject json) throws MalformedURLException {
        URL url = new URL(doormanUrl);
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;

        try {
            connection = HttpClientFactory.createConnection(url, userAgent);
            if (tokenProvider != null) {
                // The session ID is read on each post, so a retry sends the provider's current
                // value.
                connection.setRequestProperty("Authorization", "Bearer " + tokenProvider.getSessionId());
            } else {
                json.put("auth_type", "simple");
                JSONObject credentials = new JSONObject();
                credentials.put("username", simpleUsername);
                credentials.put("password_sha1", simplePassword);
                json.put("credentials", credentials);
            }
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(json.toString());
            writer.flush();
            ServiceResult result = new ServiceResult(connection.getResponseCode());
            if (result.httpResult == 200) {
                // A body that is not JSON throws here. The catch then rebuilds the result from the
                // status, giving 200 with a null jsonObject.
                String body = StreamUtils.readString(connection.getInputStream());
                result.jsonObject = new JSONObject(body);
            } else if (result.httpResult == 429) {
                String retryAfterHeader = connection.getHeaderField("Retry-After");
                if (!TextUtils.isEmpty(retryAfterHeader)) {
                    // Only whole seconds parse. A date value throws NumberFormatException, the
                    // catch returns 429, and retryAfter stays 0, so no sleep follows.
                    retryAfter = Integer.valueOf(retryAfterHeader);
                }
            } else if (result.httpResult >= 400) {
                // Drain the error stream
                StreamUtils.readString(connection.getErrorStream());
            }
            return result;
        } catch (Exception e) {
            ServiceResult result = new ServiceResult(400);
            if (connection != null) {
                try {
                    result = new ServiceResult(connection.getResponseCode());
                } catch (Exception ignored) {
                }
            }
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Only a 429 with retryAfter above 0 sleeps and returns true; for example, Retry-After: 5
     * sleeps 5000 ms. An interrupted sleep is printed and still returns true.
     */
    private boolean shouldRetry(int httpResult) {
        boolean retry = false;
        if (httpResult == 429) {
            if (retryAfter > 0) {
                try {
                    Thread.sleep(retryAfter * 1000); // *1000 is to convert seconds to milliseconds
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                retry = true;
            }
        }
        // Cleared on every call, so one wait value is used at most once.
        retryAfter = 0;
        return retry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class RequestOptions {
        public String serviceName;
        public int version;
        public String endpoint;
        public String token;
        public boolean enabled;

        private RequestOptions() {
        }

        public RequestOptions(String serviceName) {
            this.serviceName = serviceName;
            // Name-only options start at version -1, with null endpoint and token and enabled
            // false.
            this.version = -1;
        }

        public RequestOptions(CacheEntry cacheEntry) {
            this.serviceName = cacheEntry.serviceName;
            this.version = cacheEntry.version;
            this.endpoint = cacheEntry.endpoint;
            this.token = cacheEntry.token;
            // enabled is true only for cache state 2.
            this.enabled = cacheEntry.state == 2;
        }
    }

    public final static class ServiceResult {
        /**
         * Generic HTTP return status.
         */
        int httpResult;

        /**
         * Normally contains response content in the form of JSON object upon success, null otherwise.
         */
        public JSONObject jsonObject;

        private ServiceResult(int httpResult) {
            this.httpResult = httpResult;
            this.jsonObject = null;
        }

        @Override
        public final boolean equals(Object obj) {
            // Two results are equal when their status codes match and their jsonObject values are
            // both null or equal by JSONObject.equals.
            return this == obj || (obj instanceof ServiceResult && this.httpResult == ((ServiceResult) obj).httpResult
                    && (this.jsonObject == null ? ((ServiceResult) obj).jsonObject == null
                    : this.jsonObject.equals(((ServiceResult) obj).jsonObject)));
        }

        @Override
        public final int hashCode() {
            return this.httpResult * 31 + (jsonObject != null ? jsonObject.hashCode() : 0);
        }

        @Override
        public final String toString() {
            return "ServiceInformationResult(httpResult=" + this.httpResult + ", jsonObject=" + this.jsonObject + ")";
        }

        /**
         * Gives public access to the private constructor; the byte argument is ignored.
         */
        public ServiceResult(int httpResult, byte unused) {
            this(httpResult);
        }
    }
}
