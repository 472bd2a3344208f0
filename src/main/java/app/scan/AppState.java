/*
 * Turns app events into JSON and sends them to the analytics service in batches. Public methods
 * build the event's common part with message on the caller's thread, with the caller's time, and
 * enqueue hands it to the single worker, which adds the client, user and status fields, puts it
 * into the last PendingRequest or a new one, caps the queue and schedules a post. post builds the
 * endpoint and runs PostBatchCallable, which takes batches through the delegate: nextBatch gives
 * the oldest, requeueBatch removes a handled one, and reportResult sets the retry delay. The order
 * of tasks on the worker is the order of the calls, so a flush always sees the events queued
 * before it.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import core.UserIdentifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Client of the analytics (data pipeline) service. Events are queued as JSON in batches
 * (PendingRequest) while tracking is on and posted with PostBatchCallable to the service URL that
 * the Doorman reply names (configureAnalytics). Posting happens on start, on flush and a short
 * while after each new event; failed posts are retried with a growing delay. While tracking is
 * off, new events are dropped and queued ones discarded.
 *
 * All state is kept on one worker thread, so the public methods only hand work to it.
 */
public final class AppState {

    /** Registration status of the user, sent with every event once set. */
    public enum Status {
        /**
         * Sent as the constant's name, so the service receives "COMPLETED".
         */
        COMPLETED
    }

    private static final String TAG = "Upstream.AppState";
    /**
     * Passed to every PostBatchCallable.
     */
    private static final String SDK_VERSION = "1.0";

    /** At most this many batches (15 KiB each) are kept; the oldest is dropped first. */
    private static final int MAX_BATCHES = 20;
    /**
     * An event schedules a post 30 s later only when no timer is pending; later events do not push
     * an existing timer back.
     */
    private static final long FLUSH_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long RETRY_MIN_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Retry delays double from 1 minute and stop at 1 hour: 1, 2, 4, 8, 16, 32, then 60 minutes
     * for every retry after that.
     */
    private static final long RETRY_MAX_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * One thread only, so the fields below are touched by one thread at a time and tasks run in
     * the order they were submitted.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    // Written only on the worker thread; the volatile ones are also read by isReady from others.
    private static volatile boolean enabled = false;
    private static volatile String serviceUrl = null;
    private static volatile String tenant = null;
    /**
     * Holds a copy of the query parameters, so later changes to the caller's map do not reach the
     * endpoint.
     */
    private static HashMap<String, String> params = null;
    private static String product = null;
    private static String language = null;
    private static String packageName = null;
    private static String appVersion = null;
    private static String userId = null;
    private static Status status = null;

    /**
     * Oldest batch first; only the last batch takes new events.
     */
    private static final LinkedList<PendingRequest> batches = new LinkedList<>();
    private static ScheduledFuture<?> scheduledFlush = null;
    private static long retryDelay = RETRY_MIN_MS;

    private AppState() {
    }

    public static void init(Context context) {
        // Falls back to the given context when it has no application context.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        execute(() -> {
            packageName = appContext.getPackageName();
            try {
                PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // appVersion then stays null.
                Logger.warn(TAG, "No package info: " + e);
            }
        });
    }

    /**
     * Sets the service endpoint from the Doorman reply: events go to
     * {url}/tenant/{tenant}/topic/analytics/contentformat/base-v2-client?{params}, with the headers
     * as credentials. Queued events are posted at once.
     */
    public static void configureAnalytics(final String url, final HashMap<String, String> headers,
                                          final HashMap<String, String> queryParams) {
        execute(() -> {
            serviceUrl = url;
            params = queryParams != null ? new HashMap<>(queryParams) : null;
            Credentials.set(headers);
            // Posts now if the queue has events and everything else is ready; otherwise post
            // returns without doing anything.
            post();
        });
    }

    /**
     * Product, tenant and language of this client, from the reader's first three fields (the
     * order of its constructor); null fields keep their current value.
     */
    public static void sendSafeParcel(final SafeParcelReader config) {
        execute(() -> {
            // Fields are kept one by one, so a reader with a null ˏ keeps the tenant set earlier.
            if (config.ˎ != null) {
                product = config.ˎ;
            }
            if (config.ˏ != null) {
                tenant = config.ˏ;
            }
            if (config.ˋ != null) {
                language = config.ˋ;
            }
            // The tenant may have been the last piece isReady needed, so queued events are tried
            // now.
            post();
        });
    }

    public static void setTrackingEnabled(final boolean on) {
        execute(() -> {
            enabled = on;
            if (!on) {
                int count = 0;
                for (PendingRequest batch : batches) {
                    count += batch.events.size();
                }
                // The queue is cleared on the worker after enabled is set, so nothing queued
                // earlier survives the switch-off.
                batches.clear();
                cancelScheduledFlush();
                // The backoff is reset so that tracking switched back on starts retrying at 1
                // minute.
                retryDelay = RETRY_MIN_MS;
                if (count > 0) {
                    Logger.debug(TAG, "Tracking turned off, " + count + " queued events discarded");
                }
            } else {
                // When tracking was off, enqueue dropped every event, so post often finds the
                // queue empty and returns at once.
                post();
            }
        });
    }

    /** Sends the launch event and posts everything queued. */
    public static void start() {
        // The launch event is forced; since enqueue and flush both run on the worker in this
        // order, the flush already includes it.
        enqueue(message("launch", null, true));
        flush();
    }

    public static void flush() {
        execute(AppState::post);
    }

    public static void setUserIdentifier(final UserIdentifier identifier) {
        // A null identifier clears the user id, so later events carry no "user" object.
        execute(() -> userId = identifier != null ? identifier.id : null);
    }

    public static void setStatus(final Status newStatus) {
        execute(() -> status = newStatus);
    }

    /** The user identifier and status go with every event; this sends them on their own. */
    public static void sendIdentity() {
        enqueue(message("identity", null, true));
    }

    /**
     * @param force carried as consent.force_send, as the service expects; it does not override
     *              the user's choice to turn tracking off
     */
    public static void sendEvent(String name, JSONObject data, ErrorInfo error, boolean force) {
        // The timestamp is taken now, on the caller's thread, not when the worker queues the
        // event.
        JSONObject json = message("event", error, force);
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            if (data != null) {
                event.put("data", data);
            }
            json.put("event", event);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            // When building the JSON fails, the event is logged and not queued.
            return;
        }
        enqueue(json);
    }

    public static void sendViewEvent(String viewId) {
        sendViewEvent(viewId, null, null, false);
    }

    /**
     * A view shown (no element) or an action on one of its elements, such as a button.
     */
    public static void sendViewEvent(String viewId, String elementId, JSONObject context, boolean force) {
        JSONObject json = message("user_interaction", null, force);
        try {
            JSONObject interaction = new JSONObject();
            // A null elementId makes a "view" event; any element makes an "action" event carrying
            // element_id.
            interaction.put("type", elementId == null ? "view" : "action");
            interaction.put("view_id", viewId);
            if (elementId != null) {
                interaction.put("element_id", elementId);
            }
            if (context != null) {
                interaction.put("context", context);
            }
            json.put("user_interaction", interaction);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            return;
        }
        enqueue(json);
    }

    public static void trackView(String viewId) {
        sendViewEvent(viewId, null, null, false);
    }

    public static void trackView(String viewId, String elementId, JSONObject context) {
        sendViewEvent(viewId, elementId, context, false);
    }

    /** A document (such as the license terms) shown to the user. */
    public static void sendDocumentEvent(String documentId, JSONObject data) {
        JSONObject json = message("document", null, false);
        try {
            JSONObject document = new JSONObject();
            document.put("id", documentId);
            if (data != null) {
                document.put("data", data);
            }
            json.put("document", document);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            return;
        }
        enqueue(json);
    }

    public static void sendGauges(List<Payload.Counter> counters, List<Payload.Gauge> gauges) {
        // Metric events are always forced; null lists are sent as empty arrays.
        JSONObject json = message("metric", null, true);
        try {
            JSONArray counterArray = new JSONArray();
            if (counters != null) {
                for (Payload.Counter counter : counters) {
                    counterArray.put(counter.toJson());
                }
            }
            JSONArray gaugeArray = new JSONArray();
            if (gauges != null) {
                for (Payload.Gauge gauge : gauges) {
                    gaugeArray.put(gauge.toJson());
                }
            }
            JSONObject metric = new JSONObject();
            metric.put("counter", counterArray);
            metric.put("gauge", gaugeArray);
            json.put("metric", metric);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            return;
        }
        enqueue(json);
    }

    public static void sendMarketing(MarketingInfo info) {
        JSONObject json = message("marketing", null, true);
        try {
            json.put("marketing", info.data);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            return;
        }
        enqueue(json);
    }

    public static void sendError(ErrorInfo error) {
        enqueue(message("error", error, false));
    }

    public static void sendPayload(Payload payload) {
        JSONObject json = message("payload", null, false);
        try {
            JSONObject body = new JSONObject();
            body.put("version", payload.version);
            body.put("data", payload.data);
            json.put("payload", body);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
            return;
        }
        enqueue(json);
    }

    /**
     * Whether events can be posted now: tracking is on and the endpoint, tenant and credentials
     * are known.
     */
    public static boolean isReady() {
        // Reads only volatile fields and Credentials, so it can be called from any thread.
        return enabled && serviceUrl != null && tenant != null && Credentials.get() != null;
    }

    /**
     * The common part of every event: its type, the time, the error if any and the consent flag.
     */
    private static JSONObject message(String type, ErrorInfo error, boolean force) {
        // The client, user and status fields are added later by enqueue on the worker.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            JSONObject time = new JSONObject();
            time.put("client_timestamp", System.currentTimeMillis());
            json.put("time", time);
            if (error != null) {
                json.put("error", error.message);
                // The error type is the enum constant's name in lower case, so a constant FOO_BAR
                // is sent as "foo_bar".
                json.put("error_type", error.type.name().toLowerCase(Locale.US));
                if (error.details != null) {
                    json.put("error_details", error.details);
                }
            }
            if (force) {
                JSONObject consent = new JSONObject();
                consent.put("force_send", true);
                json.put("consent", consent);
            }
        } catch (JSONException e) {
            // On failure the partly built object is still returned and queued.
            Logger.error(TAG, e.toString());
        }
        return json;
    }

    /**
     * Adds the client state and queues the event on the worker thread. Events are dropped while
     * tracking is off.
     */
    private static void enqueue(final JSONObject json) {
        execute(() -> {
            // Checked when the worker runs the task, so an event sent before
            // setTrackingEnabled(true) has been processed is dropped.
            if (!enabled) {
                Logger.debug(TAG, "Tracking is off, event dropped: " + json.optString("type"));
                return;
            }
            try {
                JSONObject client = new JSONObject();
                client.put("package", packageName);
                client.put("version", appVersion);
                client.put("product", product);
                client.put("tenant", tenant);
                client.put("language", language);
                // The client object reflects the state at queue time, so values set later are not
                // added to events already queued.
                json.put("client", client);
                if (userId != null) {
                    JSONObject user = new JSONObject();
                    user.put("id", userId);
                    json.put("user", user);
                }
                if (status != null) {
                    JSONObject statusJson = new JSONObject();
                    statusJson.put("type", status.toString());
                    json.put("status", statusJson);
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.toString());
            }

            Event event = new Event(json);
            PendingRequest last = batches.peekLast();
            // When the last batch refuses the event, for example because it is full, a new batch
            // is started with it.
            if (last == null || !last.tryAdd(event)) {
                batches.add(new PendingRequest(event));
            }
            // A 21st batch pushes out the oldest one, together with all its events.
            while (batches.size() > MAX_BATCHES) {
                PendingRequest dropped = batches.removeFirst();
                Logger.warn(TAG, "Queue full, " + dropped.events.size() + " oldest events dropped");
            }
            // Keeps any pending timer, so a steady stream of events is posted about 30 s after the
            // first of them.
            scheduleFlush(FLUSH_DELAY_MS);
        });
    }

    /**
     * Runs the task on the worker thread. A failing task is logged, as the executor would
     * otherwise keep its exception to itself.
     */
    private static void execute(final java.lang.Runnable task) {
        // Catching here keeps one failing task from ending the worker's job; later tasks still
        // run.
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "Analytics task failed: " + e);
            }
        });
    }

    /**
     * Used for timed posts: a scheduled task's exception would stay inside its future unseen, so
     * it is logged here.
     */
    private static void guardedPost() {
        try {
            post();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Analytics post failed: " + e);
        }
    }

    /** Runs on the worker thread. Posts every queued batch if the service can be reached. */
    private static void post() {
        // Cancelled first, so a flush or a new configuration replaces a pending timer or a retry
        // instead of adding a second one.
        cancelScheduledFlush();
        if (batches.isEmpty() || !isReady()) {
            return;
        }
        // Rebuilt on every post from the current serviceUrl, tenant and params; isReady has just
        // ensured that serviceUrl and tenant are set.
        URL endpoint = buildEndpoint();
        if (endpoint == null) {
            return;
        }
        // The call runs synchronously on the worker, which blocks other tasks until it returns;
        // batches come through the delegate, not as an argument.
        new PostBatchCallable(delegate, endpoint, SDK_VERSION, null, Credentials.get()).call();
    }

    private static URL buildEndpoint() {
        String base = serviceUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        StringBuilder url = new StringBuilder(String.format(Locale.US,
                "%s/tenant/%s/topic/analytics/contentformat/base-v2-client", base, tenant));
        try {
            if (params != null) {
                // The first parameter follows '?' and the rest follow '&'; HashMap order means the
                // parameter order is not fixed.
                char delimiter = '?';
                for (Map.Entry<String, String> param : params.entrySet()) {
                    url.append(delimiter)
                            .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
                    delimiter = '&';
                }
            }
            return new URL(url.toString());
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            Logger.error(TAG, "Bad analytics URL: " + e);
            return null;
        }
    }

    private static void scheduleFlush(long delayMs) {
        // At most one timer is pending; a call while one is waiting leaves it unchanged.
        if (scheduledFlush == null || scheduledFlush.isDone()) {
            scheduledFlush = worker.schedule(AppState::guardedPost, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private static void cancelScheduledFlush() {
        if (scheduledFlush != null) {
            // cancel(false) lets a post that is already running finish; clearing the field lets
            // scheduleFlush arm a new timer.
            scheduledFlush.cancel(false);
            scheduledFlush = null;
        }
    }

    /** Feeds the queue to PostBatchCallable; it is called on the worker thread. */
    private static final PostBatchCallable.Delegate delegate = new PostBatchCallable.Delegate() {
        @Override
        public PendingRequest nextBatch() {
            // The oldest batch is returned but not removed; it leaves the queue only through
            // requeueBatch.
            return batches.peekFirst();
        }

        /** The batch was handled (sent, or refused for good), so it leaves the queue. */
        @Override
        public void requeueBatch(PendingRequest batch) {
            // remove matches by equality; a batch already dropped by the queue cap is not found,
            // and nothing changes.
            batches.remove(batch);
        }

        @Override
        public void reportResult(Result result) {
            if (result == Result.ERROR) {
                // Not ready means the endpoint or credentials went away; the next
                // configureAnalytics posts again. Otherwise retry later.
                if (isReady() && !batches.isEmpty()) {
                    cancelScheduledFlush();
                    // The retry replaces any pending timer and uses the current delay; the delay
                    // then doubles, so the waits run 1, 2, 4 minutes and so on, up to 60.
                    scheduledFlush = worker.schedule(AppState::guardedPost, retryDelay, TimeUnit.MILLISECONDS);
                    retryDelay = Math.min(retryDelay * 2, RETRY_MAX_MS);
                }
            } else {
                // Any result other than ERROR resets the next retry to 1 minute.
                retryDelay = RETRY_MIN_MS;
            }
        }

        @Override
        public void onUnauthorized() {
            Logger.warn(TAG, "Analytics service refused the credentials");
        }

        @Override
        public boolean isReady() {
            // Same rule as the class check, so PostBatchCallable stops once tracking is turned off
            // or the credentials are cleared.
            return AppState.isReady();
        }
    };
}
