/*
 * Registers this client's push notification ID with a server node and downloads merged settings
 * from it, authenticating with the session ID held by CcrClient. Both public calls first make sure
 * a session exists, then repeat their request under RetryBackoff, and after a 401 they retry once
 * if the registry's status check returns 200. The last accepted ID and the settings ETag are kept
 * in prefs, so an unchanged ID needs no request and unchanged settings can come back as 304. These
 * cached values belong to the access token stored as CLIENT_UUID and are cleared when that token
 * changes.
 */
package app.scan;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public final class PnsClient
{
    /**
     * Keys for the values this client keeps in prefs, each exposing a numeric code through
     * getCode.
     */
    public enum PrefKey implements ValueProvider
    {
        PNS_ID(0x00),
        ETAG(0x01),
        CLIENT_UUID(0x02);

        private final int code;

        @Override
        public final int getCode() { return this.code; }

        PrefKey(final int code)
        {
            this.code = code;
        }
    }

    private final HttpClientFactory connectionFactory;
    private final ActivationCodes systemInfo;
    private final SettingsBase<PrefKey> prefs;
    private final CcrClient serviceRegistry;
    private final String baseUrl;
    private final String appId;

    public PnsClient(final String pnsUrl, final CcrClient serviceRegistry, final SettingsBase<PrefKey> prefs, final HttpClientFactory cf, final String appId, final ActivationCodes systemInfo)
    {
        this.baseUrl = pnsUrl;
        this.serviceRegistry = serviceRegistry;
        this.connectionFactory = cf;
        this.appId = appId;
        this.systemInfo = systemInfo;
        this.prefs = prefs;

        final String clientUuid = this.prefs.getString(PrefKey.CLIENT_UUID);
        final String accessToken = this.serviceRegistry.getAccessToken();

        // A stored UUID that differs from the current access token means the token has changed, so
        // the cached node ID and ETag are cleared before the new token is saved.
        if (!TextUtils.isEmpty(clientUuid) && !clientUuid.equals(accessToken))
        {
            this.prefs.set(PrefKey.ETAG, null, String.class);
            this.prefs.set(PrefKey.PNS_ID, null, String.class);
        }

        this.prefs.put(PrefKey.CLIENT_UUID, accessToken);
    }

    public final int updateNode(final String pnsId)
    {
        int result;

        // Returns 304 with no request when this ID was already accepted; patchNode stores an ID
        // only after a 204.
        if (pnsId.equals(this.prefs.getString(PrefKey.PNS_ID))) return HttpURLConnection.HTTP_NOT_MODIFIED;

        // Without a session ID, the registry's getStatus result decides whether to go on, and any
        // code other than 200 is returned unchanged.
        if (TextUtils.isEmpty(this.serviceRegistry.getSessionId()))
            result = this.serviceRegistry.getStatus();
        else
            result = HttpURLConnection.HTTP_OK;


        if (HttpURLConnection.HTTP_OK != result) return result;

        final RetryBackoff slt = new RetryBackoff();
        // Repeats until the node answers 204 or RetryBackoff.awaitNext returns false; when retries
        // run out, the last non-204 code is returned.
        do
        {
            try
            {
                result = this.patchNode(pnsId);

                // A 401 is retried once, and only when the registry's getStatus returns 200;
                // otherwise the loop ends and 401 is returned.
                if (HttpURLConnection.HTTP_UNAUTHORIZED == result)
                {
                    if (HttpURLConnection.HTTP_OK != this.serviceRegistry.getStatus())
                    {
                        break;
                    }

                    result = this.patchNode(pnsId);
                }
            }
            catch (IOException e)

            {
                // The IOException can only come from building the URL; it stops the retries and
                // returns 400.
                result = HttpURLConnection.HTTP_BAD_REQUEST;
                break;
            }
        } while (result != HttpURLConnection.HTTP_NO_CONTENT && slt.awaitNext());

        return result;
    }

    public final int fetchSettings(final ResponseHandler responseHandler, final boolean local)
    {
        int result;

        if (TextUtils.isEmpty(this.serviceRegistry.getSessionId()))
            result = this.serviceRegistry.getStatus();
        else
            result = HttpURLConnection.HTTP_OK;

        if (HttpURLConnection.HTTP_OK == result)
        {
            final RetryBackoff slt = new RetryBackoff();
            // Repeats until 200 or 304; local is passed on to getSettings as dataOnly.
            do
            {
                try
                {
                    result = this.getSettings(responseHandler, local);

                    if (HttpURLConnection.HTTP_UNAUTHORIZED == result)
                    {
                        if (HttpURLConnection.HTTP_OK != this.serviceRegistry.getStatus()) break;

                        result = this.getSettings(responseHandler, local);
                    }
                }
                catch (final IOException ignored)
                {
                    result = HttpURLConnection.HTTP_BAD_REQUEST;
                    break;
                }
            } while (result != HttpURLConnection.HTTP_OK && result != HttpURLConnection.HTTP_NOT_MODIFIED && slt.awaitNext());
        }

        return result;
    }

    private int patchNode(final String pns)
        throws MalformedURLException
    {
        final URL url = new URL(Uri.parse(this.baseUrl).buildUpon().appendPath("node").build().toString());
        // %1s is a plain string conversion with a minimum width of 1, so the ID is inserted as it
        // is.
        final String data = String.format("{\"pns_id\": \"%1s\"}", pns);
        OutputStreamWriter writer = null;
        HttpURLConnection connection = null;
        int rc = HttpURLConnection.HTTP_BAD_REQUEST; // 400

        try
        {
            try
            {
                connection = HttpClientFactory.createConnection(url, this.appId);
                connection.setRequestProperty("Authorization", "Bearer " + this.serviceRegistry.getSessionId());
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(0);
                connection.setRequestProperty("Content-Type", "application/json");
                // HttpURLConnection does not accept PATCH as a method, so POST is sent and the
                // header names PATCH.
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                connection.setRequestMethod("POST");

                writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(data);
                writer.flush();
                rc = connection.getResponseCode();

                // Recording the ID only on a 204 is what lets updateNode return 304 for the same
                // ID later.
                if (rc == HttpURLConnection.HTTP_NO_CONTENT) this.prefs.put(PrefKey.PNS_ID, pns);
            }
            catch (final Exception e)
            { // catching everything.
                // After a failure, the server's code is used if it can still be read; if the
                // connection was never created, that read fails and 400 stays.
                rc = HttpURLConnection.HTTP_BAD_REQUEST;
                try
                {
                    rc = connection.getResponseCode();
                }
                catch(final Exception ignored) { }
            }
        }
        finally
        {
            if (connection != null) connection.disconnect();
            if (writer != null) try { writer.close(); } catch(final IOException ignored) { }
        }

        return rc;
    }

    private int getSettings(final ResponseHandler responseHandler, final boolean dataOnly)
            throws MalformedURLException
    {
        Uri.Builder builder = Uri.parse(this.baseUrl).buildUpon()
                .appendPath("settings").appendQueryParameter("view", "merged");
        final URL url = new URL(builder.build().toString());
        int rc = HttpURLConnection.HTTP_BAD_REQUEST; // 400
        HttpURLConnection connection = null;

        try
        {
            connection = HttpClientFactory.createConnection(url, this.appId);
            connection.setRequestProperty("Authorization", "Bearer " + this.serviceRegistry.getSessionId());

            final String etag = this.prefs.getString(PrefKey.ETAG);

            // When dataOnly is true no If-None-Match is sent, so no 304 is requested and a full
            // body is asked for.
            if (!dataOnly && !TextUtils.isEmpty(etag))
            {
                connection.setRequestProperty("If-None-Match", etag);
            }

            rc  = connection.getResponseCode();

            if (rc == HttpURLConnection.HTTP_OK) // 200
            {
                final String json = StreamUtils.readString(connection.getInputStream());
                final JSONObject wrapper = new JSONObject(json);
                // Only the data object inside the response wrapper reaches the handler; a missing
                // data key throws and is handled below as a failed 200.
                final JSONObject data  = wrapper.getJSONObject("data");

                responseHandler.onResponse(data.toString());

                final String eTag = connection.getHeaderField("ETag");

                // The ETag is saved only after the handler returns, so a body that fails to parse
                // or be handled leaves the previous tag in place. A response without an ETag
                // header stores null.
                this.prefs.put(PrefKey.ETAG, eTag);
            }
            else if (rc >= HttpURLConnection.HTTP_BAD_REQUEST) // >= 400
            {
                // The error body is read and discarded.
                StreamUtils.readString(connection.getErrorStream());
            }
        }
        catch (final Exception ignored)
        {
            final int received = rc;
            rc = HttpURLConnection.HTTP_BAD_REQUEST;
            try
            {
                // A 200 whose body could not be handled stays a failure.
                if (received != HttpURLConnection.HTTP_OK) rc = connection.getResponseCode();
            }
            catch (final Exception ignored2) { }
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }

        return rc;
    }
}
