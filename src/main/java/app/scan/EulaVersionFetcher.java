/*
 * Checks for a newer licence-terms version over HTTP and keeps the answer in ApplicationSettings.
 * fetchLatestVersion does the blocking request and writes LATEST_EULA_VERSION only when the reply
 * is valid. needsFetch then compares that stored value with IS_INITIAL_EULA_ACCEPTED and
 * ACCEPTED_EULA_VERSION without any network access. The two methods share state only through these
 * settings keys, so needsFetch answers from whatever the last successful fetch stored.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the EULA version service (address in the string resource eula_version_url, which the
 * system property of that name replaces, as runs on a test machine do) for the version
 * of the license terms now in force, and tells whether the user still has to accept terms.
 */
public final class EulaVersionFetcher {

    private static final String TAG = "EulaVersionFetcher";
    /**
     * Bounds connecting and each read separately, so one request can take longer than this in
     * total.
     */
    private static final int TIMEOUT_MS = 10000;

    private EulaVersionFetcher() {
    }

    /**
     * Fetches the latest version with a blocking GET that expects {"version": "..."}, stores it as
     * LATEST_EULA_VERSION and returns it. Returns null, and stores nothing, when the request fails.
     * Must not run on the main thread.
     */
    public static String fetchLatestVersion(Context context) {
        // The system property wins, and the resource value is only the fallback used when the
        // property is unset.
        String address = System.getProperty("eula_version_url", context.getString(R.string.eula_version_url));
        if (TextUtils.isEmpty(address)) {
            Logger.warn(TAG, "No EULA version service configured");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", PromotionWindow.buildUserAgent(context, "EULA/na"));
            // getResponseCode is where the request is actually sent. Any status other than 200
            // returns null without reading the body.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "EULA version request failed with HTTP " + code);
                return null;
            }
            // opt gives null for a missing key and the raw value otherwise. A version that is not
            // a string, such as a number, is therefore treated as missing rather than converted.
            Object value = new JSONObject(StreamUtils.readString(connection.getInputStream())).opt("version");
            String version = value instanceof String ? (String) value : null;
            if (TextUtils.isEmpty(version)) {
                Logger.warn(TAG, "EULA version missing in the reply");
                return null;
            }
            // Stored only after every check has passed, so a failed fetch leaves the previously
            // stored version in place.
            ApplicationSettings.getInstance().setString(ApplicationSettings.Key.LATEST_EULA_VERSION, version);
            return version;
        } catch (IOException | JSONException | ClassCastException e) {
            Logger.warn(TAG, "EULA version request failed: " + e);
            return null;
        } finally {
            // Runs on every path, early returns and exceptions included, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Whether terms wait for the user's acceptance: the initial EULA was not accepted yet, or a
     * later version than the accepted one was fetched.
     */
    public static boolean needsFetch() {
        ApplicationSettings settings = ApplicationSettings.getInstance();
        // Until the initial terms are accepted no fetched version matters, and the user must
        // accept in any case.
        if (!settings.getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED)) {
            return true;
        }
        String latest = settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        // With nothing fetched there is nothing new to accept. Example: accepted "3" and latest
        // "4" gives true, while latest "3" gives false. The comparison is exact string equality,
        // so any difference counts as new.
        return !TextUtils.isEmpty(latest) && !latest.equals(settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
    }
}
