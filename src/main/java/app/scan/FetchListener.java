/*
 * Stateless and without methods; creating one has no effect beyond allocation.
 */
package app.scan;

/**
 * Listener of a reputation fetch (StatusFetcher) or of an upload (DownloadManager); it is told
 * nothing yet, the callers only create it.
 */
public final class FetchListener {
    public FetchListener() {
    }
}
