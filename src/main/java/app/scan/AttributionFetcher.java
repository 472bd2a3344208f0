/*
 * Runs on the owner's executor thread: it makes up to attempts GET requests for the promotion id,
 * waiting longer before each retry, then posts the outcome to the main looper. There running is
 * cleared and, unless cancel was called, the callback gets the id or null. cancel only sets a flag
 * and shuts the executor down, so a request already sent runs to its end unless the thread is
 * interrupted.
 */
package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telteno.ms.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

/**
 * Asks the attribution service (address in the string resource attribution_url) which campaign
 * the launcher promotion id of this installation belongs to. The owner sets promoId and attempts,
 * marks it running and submits it to its executor; the answer (the attribution id, or null when
 * there is none or every attempt failed) reaches the Callback on the main thread, after running
 * was cleared.
 */
public final class AttributionFetcher implements java.lang.Runnable {

    public interface Callback {
        void onAttributionResult(String result);
    }

    private static final String TAG = "AttributionFetcher";
    private static final int TIMEOUT_MS = 10000;
    private static final long RETRY_DELAY_MS = 2000;

    /**
     * Set true by the owner before submitting; cleared on the main thread just before the
     * callback, so the owner can read it there to know no work is left.
     */
    public volatile boolean running = false;
    /** How many requests may be made; fewer than 1 counts as 1. */
    public int attempts = 1;
    public String promoId;
    public ExecutorService executor;

    private final Context context;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public AttributionFetcher(Context context, Callback callback) {
        // Prefers the application context, so a fetcher that outlives its activity keeps no
        // activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result = null;
        // With no promotion id no request is made, but a null answer is still posted.
        if (!TextUtils.isEmpty(promoId)) {
            int tries = Math.max(1, attempts);
            for (int attempt = 0; attempt < tries && !cancelled; attempt++) {
                try {
                    if (attempt > 0) {
                        // Waits grow with the attempt: 2 s before the second request, 4 s before
                        // the third; with attempts = 3 a run makes at most three requests after 6
                        // s of waiting.
                        Thread.sleep(RETRY_DELAY_MS * attempt);
                    }
                    result = fetch();
                    // Any value fetch returns, null included, ends the retries; only thrown errors
                    // lead to another try.
                    break;
                } catch (IOException | JSONException e) {
                    Logger.warn(TAG, "Attribution request " + (attempt + 1) + " of " + tries + " failed: " + e);
                } catch (InterruptedException e) {
                    // An interrupt, as from cancel(true) through shutdownNow, ends the retries at
                    // once with the result so far.
                    break;
                }
            }
        }
        final String attribution = result;
        mainHandler.post(new java.lang.Runnable() {
            @Override
            public void run() {
                running = false;
                if (!cancelled) {
                    callback.onAttributionResult(attribution);
                }
            }
        });
    }

    /**
     * Stops the work: no answer is delivered afterwards, and the executor takes no more work. With
     * true, a request in progress is interrupted too.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (executor != null) {
            if (mayInterruptIfRunning) {
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
        }
    }

    /**
     * GET {attribution_url}?promo_id={promoId}. 200 with {"attribution_id": "..."} gives the id,
     * 404 means the promotion id has no attribution (null); other answers throw so the request is
     * tried again.
     */
    private String fetch() throws IOException, JSONException {
        String address = context.getString(R.string.attribution_url);
        if (TextUtils.isEmpty(address)) {
            Logger.warn(TAG, "No attribution service configured");
            return null;
        }
        // Joins the parameter with & when the configured address already has a query string, with
        // ? otherwise.
        URL url = new URL(address + (address.contains("?") ? "&" : "?")
                + "promo_id=" + URLEncoder.encode(promoId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", PromotionWindow.buildUserAgent(context, "ATTR/na"));
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            Object id = new JSONObject(StreamUtils.readString(connection.getInputStream())).opt("attribution_id");
            // A missing, non-string or empty attribution_id counts as no attribution rather than
            // an error.
            return id instanceof String && !((String) id).isEmpty() ? (String) id : null;
        } finally {
            // Runs on every path, including the 404 return and thrown errors, so each attempt
            // releases its connection.
            connection.disconnect();
        }
    }
}
