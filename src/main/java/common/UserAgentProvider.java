/*
 * Wraps one HTTP call that registers the device's push id with the tenant's user profile service.
 * The outer class checks its arguments and builds a Client. On each call, registerPns reads a
 * fresh access token and session id from the CCR client, posts the id as JSON and, on a 200 reply,
 * hands the body to readResult. readResult reports the installation id and profile name to the
 * listener. Every failure to make the call becomes -1, while any status the server answers,
 * including errors, is returned as is.
 */
package common;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.scan.CcrClient;
import app.scan.StreamUtils;

/**
 * Client of the UPS (user profile service) server of the tenant. It registers the push (PNS) id of
 * the device under the CCR identity of the client; {@link #client} makes the calls.
 *
 * <p>Protocol: {@code POST <endpoint>pns} with the JSON body {@code {"pns_id": "..."}}, the
 * headers {@code Authorization: Bearer <CCR access token>}, {@code X-Session-Id} and
 * {@code User-Agent}. The server answers 200 with {@code {"installation_id": "...",
 * "safe_profile_name": "..."}} or 304 when the id is already registered.
 */
public final class UserAgentProvider {
    private static final int TIMEOUT_MS = 30000;

    /** Makes the UPS calls. */
    public final Client client;

    /**
     * @param context     context of the app
     * @param endpoint    base URL of the UPS tenant API, ending in "/"
     * @param credentials CCR client whose session and access token authorize the calls
     * @param userAgent   User-Agent header of the calls
     * @throws NullPointerException if the endpoint or the credentials are missing
     */
    public UserAgentProvider(Context context, String endpoint, CcrClient credentials, String userAgent) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        if (credentials == null) {
            throw new NullPointerException("credentials");
        }
        // Only the Client keeps the endpoint, credentials and user agent; the context is checked
        // but not stored.
        this.client = new Client(endpoint, credentials, userAgent);
    }

    /** Makes the calls to the UPS server. */
    public static final class Client {
        private final String endpoint;
        private final CcrClient credentials;
        private final String userAgent;

        Client(String endpoint, CcrClient credentials, String userAgent) {
            // Normalises the base so the path can be appended: for example base/api becomes
            // base/api/, and the call then goes to base/api/pns.
            this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
            this.credentials = credentials;
            this.userAgent = userAgent;
        }

        /**
         * Registers the push id of the device. The listener hears of the installation id and the
         * Safe profile name when the server returns them.
         *
         * @return the HTTP status, or -1 when the request could not be made (no push id, no access
         *         token or a network error)
         */
        public int registerPns(String pnsId, UpsRegistrationListener listener) {
            String accessToken = credentials.getAccessToken();
            // Checked before any connection is opened, so a missing push id or token costs no
            // network traffic and never reaches the listener.
            if (TextUtils.isEmpty(pnsId) || TextUtils.isEmpty(accessToken)) {
                return -1;
            }
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("pns_id", pnsId);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(endpoint + "pns").openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                // The session id and user agent headers are optional: a null or empty value leaves
                // the header out rather than sending it blank.
                String sessionId = credentials.getSessionId();
                if (!TextUtils.isEmpty(sessionId)) {
                    connection.setRequestProperty("X-Session-Id", sessionId);
                }
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // The body length must be fixed before the output stream is opened. The body is
                // then sent with a Content-Length header instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(payload.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }

                // A 304 for an id that is already registered, or any error status, is returned
                // without reading the body, and the listener hears nothing. The body is read only
                // for a 200 when a listener is given.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK && listener != null) {
                    readResult(StreamUtils.readString(connection.getInputStream()), listener);
                }
                return status;
            } catch (IOException | JSONException e) {
                // Here a JSON failure can only come from building the request body, since
                // readResult catches its own parse errors.
                return -1;
            } finally {
                if (connection != null) {
                    // Runs on every path, including the successful return, so the connection is
                    // released once the status has been read.
                    connection.disconnect();
                }
            }
        }

        private static void readResult(String body, UpsRegistrationListener listener) {
            try {
                JSONObject result = new JSONObject(body);
                // The null fallback and the emptiness check treat a missing key and an empty
                // string alike: neither reaches the listener. Each value is reported independently
                // of the other.
                String installationId = result.optString("installation_id", null);
                if (!TextUtils.isEmpty(installationId)) {
                    listener.onInstallationId(installationId);
                }
                String profileName = result.optString("safe_profile_name", null);
                if (!TextUtils.isEmpty(profileName)) {
                    listener.onSafeProfileName(profileName);
                }
            } catch (JSONException ignored) {
                // The registration succeeded; a reply without a readable body only lacks the
                // extra values.
            }
        }
    }
}
