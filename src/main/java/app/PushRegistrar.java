/*
 * Registers the device's push token with the tenant's push server and remembers which token was
 * registered. register turns the token into a JSON POST through RequestFactory and passes it to
 * HttpClient.send, which opens an HttpURLConnection on the calling thread and gives the status and
 * body to a ResponseHandler. The anonymous handler in register turns a 2xx reply that carries a
 * client id into a stored token and onSuccess, and any other outcome into onFailure. The
 * preferences are shared state: PushUnregisterCallback removes the same KEY_DEVICE_TOKEN entry
 * that register writes.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.scan.StreamUtils;

/**
 * Client of the push-notification (PNS) server of the tenant. It registers the FCM token of the
 * device under the PNS application id and keeps the registered token in its own preferences, so
 * a changed token can be told from a known one.
 *
 * <p>Protocol: {@code POST <baseUrl>} with the JSON body {@code {"device_token": "...",
 * "platform": "GCM", "application_id": "..."}}; the server answers 2xx with
 * {@code {"client_id": "..."}}. Unsubscribing is {@code POST <baseUrl>/unsubscribe} with
 * {@code {"device_token": "...", "platform": "GCM"}}. The calls block: make them off the main
 * thread.
 */
public final class PushRegistrar {
    /** Preference key of the registered device (FCM) token. */
    static final String KEY_DEVICE_TOKEN = "deviceToken";

    /**
     * Name of the private preferences file that holds only the registered token.
     */
    private static final String PREFERENCES_NAME = "pns_registrar";
    /**
     * Used for both the connect timeout and the read timeout, so a silent server makes one call
     * wait up to about 30 s for each.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Hears the answer to a request sent with {@link HttpClient#send}. */
    public interface ResponseHandler {
        /** The server answered; {@code body} is the response text, or null if there was none. */
        void onResponse(int statusCode, String body);

        /** The request could not be sent or the answer could not be read. */
        void onError(Exception error);
    }

    /** A server answer that is not a success. */
    public static final class HttpException extends IOException {
        private static final long serialVersionUID = 1L;

        public final int statusCode;

        public HttpException(int statusCode, String body) {
            // The message has the form "PNS server answered 404: <body>", and ends after the code
            // when the body is null or empty.
            super("PNS server answered " + statusCode + (TextUtils.isEmpty(body) ? "" : ": " + body));
            this.statusCode = statusCode;
        }
    }

    /** Sends requests to the PNS server. */
    public static final class HttpClient {
        HttpClient() {
        }

        /** Sends the request and passes the answer to the handler, on the calling thread. */
        public void send(HttpPost request, ResponseHandler handler) {
            HttpURLConnection connection = null;
            try {
                // Only the URI of the HttpPost is used for the address; the request object just
                // describes headers and body, and the connection is made here with
                // HttpURLConnection.
                connection = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                // Headers are copied before the entity's content type, so a Content-Type header
                // set on the request is overwritten by the entity's own value.
                for (Header header : request.getAllHeaders()) {
                    connection.setRequestProperty(header.getName(), header.getValue());
                }
                HttpEntity entity = request.getEntity();
                if (entity != null) {
                    if (entity.getContentType() != null) {
                        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    }
                    // setDoOutput must come before getOutputStream, and the body is written before
                    // getResponseCode, because the response can only be read after the request is
                    // complete.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        entity.writeTo(out);
                    } finally {
                        out.close();
                    }
                }
                int status = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for codes of 400 and above, so
                // their body is read from the error stream; that stream can be null when the
                // server sent no body, and the handler then gets a null body.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                handler.onResponse(status, in == null ? null : StreamUtils.readString(in));
            } catch (IOException e) {
                // Connection, write and read failures, including the timeouts, all arrive at the
                // handler as onError, never as a response.
                handler.onError(e);
            } finally {
                if (connection != null) {
                    // Runs on every path, after the handler has already been called, so the
                    // handler must not keep using the connection.
                    connection.disconnect();
                }
            }
        }
    }

    /** Holds the registered device token. */
    public final SharedPreferences preferences;

    /** URL of the registration API of the tenant. */
    public final String baseUrl;

    /** Sends the requests. */
    public final HttpClient httpClient = new HttpClient();

    private final String applicationId;

    public PushRegistrar(Context context, String baseUrl, String applicationId) {
        // The preferences are opened once here and exposed so that PushUnregisterCallback can
        // clear the token through the same file.
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.baseUrl = baseUrl;
        this.applicationId = applicationId;
    }

    /**
     * Registers the device token. On success the token is stored and the callback receives the PNS
     * client id; otherwise the callback hears the failure and the stored token is left as it was.
     */
    public void register(final String deviceToken, final PushCallback callback) {
        // An empty token fails at once and sends nothing; the callback is still called,
        // synchronously on the caller's thread.
        if (TextUtils.isEmpty(deviceToken)) {
            callback.onFailure(new IllegalArgumentException("No device token to register"));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("device_token", deviceToken);
        fields.put("platform", "GCM");
        fields.put("application_id", applicationId);
        // Built with the tenant's application id; the fields map is unordered, so the key order in
        // the JSON body is not fixed.
        HttpPost request = RequestFactory.createPost(baseUrl, fields);
        httpClient.send(request, new ResponseHandler() {
            @Override
            public void onResponse(int statusCode, String body) {
                // Any code outside 200 to 299 fails here, before the body is parsed, so even a 3xx
                // keeps the stored token unchanged.
                if (statusCode < 200 || statusCode >= 300) {
                    callback.onFailure(new HttpException(statusCode, body));
                    return;
                }
                String clientId = null;
                try {
                    // A body that is not a JSON object makes the parse throw, and that case falls
                    // through with clientId still null.
                    clientId = body == null ? null : new JSONObject(body).optString("client_id", null);
                } catch (JSONException e) {
                    // handled below as a reply without a client id
                }
                // A 2xx reply without a usable client id is still a failure, so a token is stored
                // only when the server has handed out an id.
                if (TextUtils.isEmpty(clientId)) {
                    callback.onFailure(new IOException("PNS server reply holds no client id"));
                    return;
                }
                // The token is saved before onSuccess runs; apply updates the in-memory
                // preferences at once and writes them to disk in the background.
                preferences.edit().putString(KEY_DEVICE_TOKEN, deviceToken).apply();
                callback.onSuccess(clientId);
            }

            @Override
            public void onError(Exception error) {
                // Network errors reach the caller unchanged, with no wrapping.
                callback.onFailure(error);
            }
        });
    }
}
