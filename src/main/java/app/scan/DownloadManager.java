/*
 * Uploads response JSON on one background thread: submit wraps a ResponseData in a DownloadTask
 * and queues it on a single-thread executor, so tasks run one at a time in submit order. Each task
 * resolves its URL and headers from the shared AuthSession, posts the JSON, refreshes the session
 * on a 401 and waits on the shared RetryBackoff between attempts. close sets the volatile closed
 * flag, resets the backoff barrier and shuts the executor down. Running tasks see the flag and
 * return 103, and later submits return null.
 */
package app.scan;

import android.content.Context;

import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class DownloadManager implements Closeable {
    final Context appContext;
    final AuthSession config;
    final RetryBackoff retryPolicy;
    /**
     * Volatile because close writes it under the manager's lock while the task reads it on the
     * executor thread without a lock.
     */
    volatile boolean closed;
    private final ExecutorService executor;

    DownloadManager(Context context, AuthSession authSettings, RetryBackoff retryPolicy) {
        this.appContext = context;
        this.config = authSettings;
        this.retryPolicy = retryPolicy;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns null instead of a future once close has shut the executor down, so callers must
     * check the result.
     */
    public final synchronized Future<Integer> submit(final ServiceLocator2.ResponseData response) {
        Future<Integer> future = null;
        try {
            future = executor.submit(new DownloadTask(response));
        } catch (RejectedExecutionException ex) {
            // the executor has already been shut down
        }
        return future;
    }

    @Override
    public final synchronized void close() {
        closed = true;
        retryPolicy.barrier.reset();
        executor.shutdown();
    }

    // using non-static inner class to get reference to enclosing DownloadManager instance
    final class DownloadTask implements Callable<Integer> {

        private final ServiceLocator2.ResponseData request;
        private Map<String, String> headers;
        private URL url;
        /**
         * Tasks reach the shared retry policy, session and closed flag through this reference; the
         * unqualified closed in download is the same manager field.
         */
        private DownloadManager manager = DownloadManager.this;

        @Override
        public Integer call() {
            return download();
        }

        public DownloadTask(ServiceLocator2.ResponseData response) {
            super();
            this.request = response;
        }

        private Integer download() {
            if (manager.closed) {
                return 103;
            }
            // Every task resets the shared backoff state before its first attempt, so it starts
            // from the full count of delays rather than what an earlier task left.
            manager.retryPolicy.barrier.reset();
            manager.retryPolicy.remaining = manager.retryPolicy.delays.length;
            this.resolveEndpoint();
            if (this.url == null) {
                return 101;
            }
            int code = 100;
            new FetchListener();
            boolean retriedOnce = false;
            // complete holds whether to keep trying; the loop ends when a post returns 0, an
            // IOException ends the task, awaitNext returns false, or the manager is closed.
            for (boolean complete = !manager.closed; complete && !closed; ) {
                final URL queryUrl = this.url;
                final Map<String, String> headers = this.headers;
                final String userAgent = UserAgentProvider.getUserAgent(manager.appContext);
                final HttpRequest queryRequest = new HttpRequest(queryUrl, 5000, "application/octet-stream", headers, userAgent, false);
                try {
                    // An IOException ends the task at once with 100, without any backoff.
                    code = queryRequest.execute(this.request.getJson().toString(), 0);
                }
                catch (final IOException e) {
                    return 100;
                }
                if (code == 0) {
                    break;
                }
                // -1 means no usable retry-after header; a value that is not a number is ignored
                // and leaves -1.
                long retryAfterSeconds = -1;
                Map<String, List<String>> responseHeaders = queryRequest.responseHeaders;
                if (responseHeaders != null) {
                    try {
                        if (responseHeaders.containsKey("retry-after")) {
                            retryAfterSeconds = Long.parseLong(responseHeaders.get("retry-after").get(0));
                        }
                    }
                    catch (NumberFormatException e) {
                        // ignore wrong values
                    }
                }
                // URL and headers come from the session, so after a refresh the endpoint is
                // rebuilt, and a refresh that leaves no URL ends the task with 101. Only the first
                // 401 without a positive retry-after retries at once; later ones fall through to
                // the backoff.
                if (queryRequest.responseCode == 401) {
                    // renew the session
                    manager.config.refresh();
                    this.resolveEndpoint();
                    if (this.url == null) {
                        return 101;
                    }
                    // only retry immediately once
                    if (!retriedOnce && retryAfterSeconds <= 0) {
                        retriedOnce = true;
                        continue;
                    }
                }
                if (retryAfterSeconds > 60) {
                    // upper bound the retry-after at 1 minute
                    retryAfterSeconds = 60;
                }
                // back off before the next attempt
                manager.retryPolicy.pendingDelay = 1000 * retryAfterSeconds;
                complete = manager.retryPolicy.awaitNext();
            }
            // A close during the last wait reports 103 rather than the last HTTP result.
            return (closed) ? 103 : code;
        }

        private void resolveEndpoint() {
            // Clearing first means a failed lookup leaves url null, which download turns into 101.
            this.url = null;
            this.headers = null;
            String data = request.getBody();
            try {
                this.url = ServiceLocator2.buildUrl(manager.config, data);
                this.headers = manager.config.getHeaders("obus", data);
            } catch (UltralightAuthenticationException e) {
                // leave url null so that callers can recognize the failure
            }
        }
    }
}
