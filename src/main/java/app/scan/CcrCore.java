/*
 * Keeps one signed-in session with the credential registry. getSessionId, getAccessToken and
 * getStatus all go through ensureSession, which reuses the held token until validUntil and
 * otherwise clears it and signs in again with a blocking POST. signIn is the only writer of
 * accessToken, sessionId, validUntil and status. All three getters lock the same instance, so
 * concurrent callers never sign in twice at once. A second caller waits until the first sign-in is
 * over and then finds the new token valid.
 */
package app.scan;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The CCR (client credentials registry) session of this device. It signs the client in at the CCR
 * registration endpoint with the stored client UUID and password and keeps the access token and
 * session id it gets back until they expire; the server clients (Doorman, UPS) send them with
 * their requests.
 *
 * The request is {@code POST <endpoint>token} with the JSON body
 * {@code {"client_uuid", "client_password", "app_id" (when known)}}; a 200 answer holds
 * {@code {"access_token", "session_id", "expires_in" (seconds, optional)}}. A 401 or 403 means the
 * registry no longer knows these credentials (the client was removed): the error callback is told.
 * The calls block while signing in, so they are made off the main thread.
 */
final class CcrCore {
    private static final String TAG = "CcrCore";
    /** Status when no answer could be had (network or protocol error). */
    private static final int STATUS_NO_RESPONSE = -1;
    /** A token is renewed this long before it expires. */
    private static final long EXPIRY_MARGIN_MS = 60 * 1000L;
    /** Lifetime of a token whose answer gave none. */
    private static final long DEFAULT_LIFETIME_MS = 60 * 60 * 1000L;

    /**
     * The application context is kept when there is one, so a long-lived session does not hold on
     * to an activity passed in.
     */
    private final Context context;
    private final String endpoint;
    private final String clientUuid;
    private final String clientPassword;
    private final HttpClientFactory connectionFactory;
    private final String appId;
    private final ActivationCodes activationCodes;
    private final CcrClient.ErrorCallback errorCallback;

    /**
     * Null means no usable session; ensureSession treats a null token as expired whatever
     * validUntil says.
     */
    private String accessToken;
    private String sessionId;
    /** SystemClock.elapsedRealtime() after which the token must be renewed. */
    private long validUntil;
    /**
     * Stays -1 until a sign-in gets an HTTP answer; it holds the last sign-in's outcome, not the
     * session's.
     */
    private int status = STATUS_NO_RESPONSE;

    CcrCore(Context context, String endpoint, String clientUuid, String clientPassword,
            HttpClientFactory connectionFactory, String appId, ActivationCodes activationCodes,
            CcrClient.ErrorCallback errorCallback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A missing trailing slash is added so the token URL is always endpoint plus "token"; for
        // example "api/v1" becomes "api/v1/" and then "api/v1/token".
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.clientUuid = clientUuid;
        this.clientPassword = clientPassword;
        this.connectionFactory = connectionFactory;
        this.appId = appId;
        this.activationCodes = activationCodes;
        this.errorCallback = errorCallback;
    }

    /** The session id of a valid session, signing in first when needed; null without a session. */
    synchronized String getSessionId() {
        ensureSession();
        return sessionId;
    }

    /** The access token of a valid session, signing in first when needed; null without a session. */
    synchronized String getAccessToken() {
        ensureSession();
        return accessToken;
    }

    /**
     * The HTTP status of the last sign-in, after signing in when the session is missing or
     * expired: 200 when a valid session is held, -1 when no answer could be had.
     */
    synchronized int getStatus() {
        ensureSession();
        return status;
    }

    private void ensureSession() {
        // The token is reused only while the current elapsed time is before validUntil. That clock
        // keeps running in deep sleep and ignores wall-clock changes.
        if (accessToken != null && SystemClock.elapsedRealtime() < validUntil) {
            return;
        }
        // Both values are dropped before signing in, so a failed sign-in leaves the getters
        // returning null rather than an expired token. The next call then tries again.
        accessToken = null;
        sessionId = null;
        signIn();
    }

    private void signIn() {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("client_uuid", clientUuid);
            body.put("client_password", clientPassword);
            // A null app id leaves the key out of the body instead of sending a JSON null.
            if (appId != null) {
                body.put("app_id", appId);
            }
            // The body is encoded up front so its exact byte length is known for fixed-length
            // streaming.
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = HttpClientFactory.createConnection(new URL(endpoint + "token"), null);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // Declaring the length lets the body be sent with no chunking; the bytes written must
            // match payload.length exactly.
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }

            // Reading the response code finishes the request. A 4xx or 5xx answer comes back as a
            // code here, not as an IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject answer = new JSONObject(StreamUtils.readString(connection.getInputStream()));
                String token = answer.optString("access_token", null);
                // A 200 answer with no token, or an empty one, counts as no response. Status
                // becomes -1 and no session is stored.
                if (token == null || token.isEmpty()) {
                    status = STATUS_NO_RESPONSE;
                    return;
                }
                // The expires_in value is in seconds. For example, 3600 gives 3,600,000 ms, and a
                // missing key gives the one-hour default. A non-numeric value throws JSONException
                // and ends in the catch below.
                long lifetimeMs = answer.has("expires_in") ? answer.getLong("expires_in") * 1000L : DEFAULT_LIFETIME_MS;
                accessToken = token;
                sessionId = answer.optString("session_id", null);
                // The renewal margin is taken off the lifetime. 3,600,000 − 60,000 gives 3,540,000
                // ms, so the token is renewed after 59 minutes. A lifetime of 60 s or less clamps
                // to 0, so the very next call signs in again.
                validUntil = SystemClock.elapsedRealtime() + Math.max(0L, lifetimeMs - EXPIRY_MARGIN_MS);
                status = responseCode;
                return;
            }
            // The error body is read and thrown away, so the response is fully consumed before the
            // connection is closed.
            StreamUtils.readString(connection.getErrorStream());
            status = responseCode;
            // Only 401 and 403 reach the callback. Any other failing code is recorded in status
            // without a session and is retried on the next call.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // The registry refused these credentials.
                errorCallback.onError();
            }
        } catch (IOException | JSONException e) {
            // Network failures and malformed JSON are logged and recorded as -1. The session stays
            // empty, so the next getter call signs in again.
            Log.w(TAG, "CCR sign-in failed", e);
            status = STATUS_NO_RESPONSE;
        } finally {
            if (connection != null) {
                // Runs on every path, including early returns and exceptions, so the connection is
                // always released.
                connection.disconnect();
            }
        }
    }
}
