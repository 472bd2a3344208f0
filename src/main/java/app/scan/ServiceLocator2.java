/*
 * Holds the process-wide DownloadManager and builds its endpoint URLs. init creates the manager
 * once, from the application context, and ignores later calls; getInstance returns null until
 * then. buildUrl asks the AuthSession for the URL and query parameters of a service and returns
 * null when no URL is available or the result is malformed, which DownloadTask reports as 101.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class ServiceLocator2 {
    private static DownloadManager instance = null;
    public static synchronized void init(Context appContext, AuthSession authSettings, RetryBackoff retryPolicy) {
        if (instance == null) {
            instance = new DownloadManager(appContext.getApplicationContext(), authSettings, retryPolicy);
        }
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public interface ResponseData {
        JSONObject getJson();
        String getBody();
    }

    static URL buildUrl(AuthSession authSettings, String serviceName) throws UltralightAuthenticationException {
        String urlSpec = null;
        try {
            urlSpec = authSettings.getUrl("obus", serviceName);
        }
        catch (UltralightAuthNetworkException ignore) {
        }
        Map<String, String> params = authSettings.getParams("obus", serviceName);
        URL tempUrl = null;
        if (!TextUtils.isEmpty(urlSpec)) {
            StringBuilder buffer = new StringBuilder();
            // always append the url path
            buffer.append(urlSpec);
            if (serviceName.equalsIgnoreCase("android_ultralight_sample")) {
                buffer.append("/meta");
            }
            // always append the url query parameters
            AuthSession.appendParams(buffer, params, true);
            // append tokens to request query params if the setting is enabled
            if (Settings2.getInstance().getBoolean("ULSETT_a4")) {
                AuthSession.appendToken(buffer, false);
            }
            try {
                tempUrl = new URL(buffer.toString());
            }
            catch (MalformedURLException e) {
                tempUrl = null;
                e.printStackTrace();
            }
        }
        return tempUrl;
    }
}
