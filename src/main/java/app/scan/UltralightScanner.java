/*
 * Asks the cloud scan service for a verdict on one file and turns the answer into a ScannerService
 * result, plus the verdict and result code in the caller's ScanResult. doScan builds a JSON
 * description once, then loops. Each pass checks the SHA-1's local failure count, sends the query
 * through a fresh NetworkLayer, records stats, and decides whether to finish, stop or wait on the
 * RetryBackoff. scan reads the verdict from the last NetworkLayer or maps cancellation and
 * lastError to a status. cancel may run on another thread, so the shared request, flag and backoff
 * are volatile.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import app.scan.ScannerService;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UltralightScanner {

    public final AuthSession config;

    /**
     * Replaced on every online attempt and null until the first one. scan reads the last one's
     * verdict, label and hits, cancel aborts it, and getReportId asks it for the report id.
     */
    private volatile NetworkLayer request;

    /**
     * Cleared at the start of each scan and set by cancel. doScan checks it before each attempt,
     * and scan checks it when doScan fails.
     */
    private volatile boolean cancelled = false;

    /**
     * Set to the caller's policy once a retry wait is possible, so that cancel can reset its
     * barrier.
     */
    private volatile RetryBackoff backoff = null;

    /**
     * Reset to NO_ERROR at the start of every attempt, so only the last attempt's error reaches
     * scan.
     */
    public ScanError lastError = ScanError.NO_ERROR;

    /**
     * Holds per-SHA-1 hit counts: failed attempts record a hit, and ten or more hits stop further
     * queries for that hash.
     */
    private final CacheDatabase cache;

    private final ScanQuery.Params queryParams;

    public UltralightScanner (AuthSession config) {
        this(config, new ScanQuery.Params());
    }

    private UltralightScanner (AuthSession config, ScanQuery.Params queryParams) {
        this.config = config;
        this.queryParams = queryParams;
        this.cache = CacheDatabase.getInstance(ScannerService.getContext());
        // Opened once here because doScan and scan read and write hit counts on every call.
        this.cache.openDatabase();
    }

    /**
     * When doScan fails without cancellation, scan maps these as follows: AUTH_NETWORK_ERROR to
     * AUTHENTICATION_ERROR, AUTH_ERROR to EXPIRED and NO_NETWORK to ERROR_NO_NETWORK.
     * MIND_OVERHEATED and TOO_LARGE keep UNKNOWN, and any other value, NO_ERROR included, becomes
     * ERROR.
     */
    public enum ScanError {
        NO_ERROR,
        AUTH_ERROR,
        AUTH_NETWORK_ERROR,
        MIND_OVERHEATED,
        SERVER_ERROR,
        NO_NETWORK,
        TOO_LARGE;
    }

    /**
     * Bytes uploaded during the current scan, summed over attempts and zeroed whenever a response
     * sets resetProgress.
     */
    public long bytesScanned;

    /**
     * Fills opres in place and returns the status. statusKind is set to MIND up front; verdict and
     * resultCode change only on a recognized verdict or a too-large error.
     */
    public final ScannerService.ScanResult scan (FileEntry request, Infection result, RetryBackoff retry, boolean apphash, ScanResult opres, long idleProgress) {
        ScannerService.ScanResult scanStatus = ScannerService.ScanResult.UNKNOWN;
        opres.statusKind = ScanResolver.ScanResult.ScanDetail.MIND;
        setCancelled(false);
        bytesScanned = 0;
        if (doScan(request, retry, apphash, opres, idleProgress)) {
            String sha1 = request.getSha1();
            // Valid only after doScan returned true, which always follows an online attempt that
            // assigned the request.
            switch (this.request.getVerdict()) {
                // A clean verdict that needs neither a skeleton nor the idle size limit falls
                // through to the whitelisted case and becomes CLEAN. When a skeleton is required,
                // the result is USE_SKELETON and opres verdict and code stay untouched.
                case "clean":
                    if (this.request.isSkeletonRequired()) {
                        scanStatus = ScannerService.ScanResult.USE_SKELETON;
                        break;
                    } else {
                        if (this.request.isIdleSizeExceeded()) {
                            scanStatus = ScannerService.ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED;
                            opres.resultCode = ScanResult.ResultCode.SCANBOX_IDLE_SIZE_EXCEEDED;
                            break;
                        }
                    }
                case "whitelisted":
                    scanStatus = ScannerService.ScanResult.CLEAN;
                    opres.verdict = ScanResult.Verdict.CLEAN;
                    opres.resultCode = ScanResult.ResultCode.SCANBOX_CLEAN;
                    break;
                // Both suspected and grayware are reported as PUA. applyInfection gets false here
                // and true for infected files.
                case "suspected":
                case "grayware":
                    scanStatus = ScannerService.ScanResult.INFECTED_PUA;
                    ScanResolver.applyInfection(result, sha1, this.request != null ? this.request.getLabel() : null, false);
                    opres.verdict = ScanResult.Verdict.PUA;
                    opres.resultCode = ScanResult.ResultCode.SCANBOX_DETECTION;
                    break;
                case "infected":
                    scanStatus = ScannerService.ScanResult.INFECTED;
                    opres.verdict = ScanResult.Verdict.MALWARE;
                    opres.resultCode = ScanResult.ResultCode.SCANBOX_DETECTION;
                    ScanResolver.applyInfection(result, sha1, this.request != null ? this.request.getLabel() : null, true);
                    break;
                // Unrecognized verdicts keep UNKNOWN but still reach the cache step below.
                default:
                    break;
            }
            // A positive hit count from the response is cached along with the resolved status and
            // the infection name; an empty SHA-1 skips caching.
            int hitCount = this.request.getHits();
            if (hitCount > 0 && ! TextUtils.isEmpty(sha1)) {
                ScanCacheEntry entry = ScanCacheEntry.create(sha1, hitCount, scanStatus, result.name);
                this.cache.put(entry);
            }
        } else if (isCancelled()) {
            scanStatus = ScannerService.ScanResult.CANCELLED;
        } else switch (lastError) {
            case AUTH_NETWORK_ERROR:
                scanStatus = ScannerService.ScanResult.AUTHENTICATION_ERROR;
                break;
            case AUTH_ERROR:
                scanStatus = ScannerService.ScanResult.EXPIRED;
                break;
            case MIND_OVERHEATED:
                break;
            case NO_NETWORK:
                scanStatus = ScannerService.ScanResult.ERROR_NO_NETWORK;
                break;
            case TOO_LARGE:
                opres.resultCode = ScanResult.ResultCode.SCANBOX_TOO_LARGE;
                break;
            default:
                scanStatus = ScannerService.ScanResult.ERROR;
                break;
        }
        final String str2 = new StringBuilder("mr: ").append(scanStatus.code).append(" (").append(request.getSha1()).append(")").toString();
        if (str2 != null) Logger.debug("Ultralight", str2);
        return scanStatus;
    }

    /**
     * Returns true only when a response was accepted: a 2xx without a transport error, a skeleton
     * request or an idle size limit. Every other exit returns false and leaves the reason in
     * lastError or the cancelled flag.
     */
    private boolean doScan (FileEntry request, RetryBackoff retry, boolean apphash, ScanResult opres, long idleProgress) {
        boolean completed = false;
        try {
            final NetworkMonitor net = NetworkMonitor.getInstance();
            // Built once before the retry loop and sent on every attempt; the only later addition
            // is idle_scan_progress, put on online attempts when positive.
            final JSONObject iquery1 = new JSONObject();
            final long fsize = request.getSize();
            try {
                // Each put has its own catch, so a field org.json rejects is left out while the
                // rest of the query is still sent.
                iquery1.put("file_size", fsize);
            } catch (JSONException e) {}
            final String sha1 = request.getSha1();
            if (sha1 != null) {
                try {
                    iquery1.put("sha1", sha1);
                } catch (JSONException e) {}
            }
            final String sha256 = request.getSha256();
            if (sha256 != null) {
                try {
                    iquery1.put("sha256", sha256);
                } catch (JSONException e) {}
            }
            {
                try {
                    iquery1.put("context", "local_file");
                } catch (JSONException e) {}
            }
            {
                final JSONObject ndd = new JSONObject();
                final NetworkMonitor monitor = NetworkMonitor.getInstance();
                final Context context = ScannerService.getContext();
                // The state is refreshed first so the Wi-Fi check sees the current connection;
                // otherwise the type name comes from NetworkTypes.
                monitor.refreshState(context);
                String network_type = (monitor.state == NetworkMonitor.ConnectionState.WIFI_AVAILABLE) ? "Wifi" : NetworkTypes.current(context);
                CloudLookup.putField(ndd, "network_type", network_type);
                try {
                    iquery1.put("device", ndd);
                } catch (JSONException e){}
            }
            try {
                iquery1.put("endpoint_type", "android");
            } catch (JSONException e) {}
            if (request.getType() == FileEntry.ThreatType.APK) {
                final ApkFile fa = (ApkFile) request;
                final String appName = fa.getAppLabel();
                if (appName != null) {
                    try {
                        iquery1.put("application_name", appName);
                    } catch (JSONException e) {}
                }
                final String installer = fa.getInstaller();
                if (installer != null) {
                    try {
                        iquery1.put("installer", installer);
                    } catch (JSONException e) {}
                }
                final String packageName = fa.getPackageName();
                if (packageName != null) {
                    try {
                        iquery1.put("package_name", packageName);
                    } catch (JSONException e) {}
                }
                final String versionName = fa.getVersionName();
                if (versionName != null) {
                    try {
                        iquery1.put("app_version", versionName);
                    } catch (JSONException e) {}
                }
                final String displayPath = PathUtils.Helper.displayPath(fa.getAbsolutePath());
                if (displayPath != null) {
                    try {
                        iquery1.put("file_path", displayPath);
                    } catch (JSONException e) {}
                }
                JSONArray fields = CloudLookup.certificates(fa);
                try {
                    iquery1.put("certificates", fields);
                } catch (JSONException e) {}
                fields = CloudLookup.permissions(fa);
                try {
                    iquery1.put("uses_permissions", fields);
                } catch (JSONException e) {}
                // tampered is sent as the number 1 or 0, not as a JSON boolean.
                final long invalid = (fa.strict) ? 1 : 0;
                try {
                    iquery1.put("tampered", invalid);
                } catch (JSONException e) {}
                // A flagged target must be a TaggedFile, or the cast throws; it sends the
                // original file's size and hashes in place of the resources hash and feature list.
                boolean isSkeleton = request.isFlagged();
                if (isSkeleton) {
                    final TaggedFile skeleton = (TaggedFile) fa;
                    final JSONObject fv = new JSONObject();
                    final long origSize = skeleton.size;
                    try {
                        fv.put("orig_file_size", origSize);
                    } catch (JSONException e) {}
                    final String origSha1 = skeleton.packageName2;
                    if (origSha1 != null) {
                        try {
                            fv.put("orig_sha1", origSha1);
                        } catch (JSONException e) {}
                    }
                    final String origSha256 = skeleton.tag;
                    if (origSha256 != null) {
                        try {
                            fv.put("orig_sha256", origSha256);
                        } catch (JSONException e) {}
                    }
                    try {
                        iquery1.put("skeleton_apk", fv);
                    } catch (JSONException e) {}
                } else {
                    // Non-flagged APKs send the resources hash and list skeleton_apk among their
                    // client features. A SKELETON_APK_REQUIRED reply then completes doScan, and a
                    // clean verdict with isSkeletonRequired makes scan return USE_SKELETON.
                    fields = CloudLookup.resourcesHash(fa);
                    try {
                        iquery1.put("resources_arsc_ssdeep_hash", fields);
                    } catch (JSONException e) {}
                    fields = new JSONArray();
                    fields.put("skeleton_apk");
                    try {
                        iquery1.put("client_features", fields);
                    } catch (JSONException e) {}
                }
            }
            String ua = UserAgentProvider.build(ScannerService.getContext());
            // Counts immediate retries after a 401; only the first one skips the backoff wait.
            int authentications = 0;
            boolean continuation = true; // should loop
            do {
                lastError = ScanError.NO_ERROR;
                String sha1x = request.getSha1();
                // hashes that already failed too often are not sent again
                if (TextUtils.isEmpty(sha1x) || this.cache.getHitCount(sha1x) < 10) {
                    // Checked before each attempt, so a cancel between retries stops without
                    // sending another request.
                    if (isCancelled()) {
                        completed = false;
                        break;
                    }
                    int httpStatus;
                    NetworkLayer.RequestError failure;
                    long retryTimeout;
                    final boolean online = net.isOnline(ScannerService.getContext());
                    if (online) {
                        final boolean sep = true;
                        // Held while the request is built and sent, so getReportId() waits for
                        // this step or sees the finished request.
                        synchronized (this) {
                            String baseUrl = config.getUrl("scan", "fso_rest");
                            StringBuilder opts = new StringBuilder(baseUrl);
                            boolean firstParam = sep;
                            Map<String, String> params = config.getParams("scan", "fso_rest");
                            if (params != null && params.size() > 0) {
                                AuthSession.appendParams(opts, params, true);
                                firstParam = false;
                            }
                            if (apphash) {
                                AuthSession.appendSeparator(opts, firstParam);
                            }
                            URL url = new URL(opts.toString());
                            Map<String, String> headers = config.getHeaders("scan", "fso_rest");
                            Settings2 settings = Settings2.getInstance();
                            // Five consent settings become headers with value 1 when enabled and 0
                            // otherwise. They are read again on every attempt, so a change between
                            // retries takes effect.
                            headers.put("allow_upstream_metadata", settings.getBoolean("ULSETT_a9") ? "1" : "0");
                            headers.put("allow_upstream_application_files", settings.getBoolean("ULSETT_a10") ? "1" : "0");
                            headers.put("allow_upstream_data_files", settings.getBoolean("ULSETT_a16") ? "1" : "0");
                            headers.put("allow_3rd_hash_lookup", settings.getBoolean("ULSETT_a17") ? "1" : "0");
                            headers.put("allow_3rd_cloud_upload", settings.getBoolean("ULSETT_a18") ? "1" : "0");

                            // A new NetworkLayer per attempt with a 60-second timeout (60 * 1000
                            // ms); assigning the field lets cancel reach the request in flight.
                            this.request = new NetworkLayer(new RequestConfig(url, 60 * 1000, null, headers, ua, true));
                            if (idleProgress > 0) {
                                try {
                                    iquery1.put("idle_scan_progress", idleProgress);
                                } catch (JSONException e) {}
                            }
                            failure = this.request.send(request, iquery1);
                            httpStatus = this.request.response.statusCode;
                            retryTimeout = this.request.getRetryAfter();
                            // Progress restarts from zero when the layer sets resetProgress;
                            // otherwise this attempt's sent bytes are added. For example, attempts
                            // sending 4000 and 1500 bytes give 5500.
                            if (this.request.resetProgress) {
                                bytesScanned = 0;
                            } else
                                bytesScanned += this.request.response.bytesSent;
                            // SKELETON_APK_REQUIRED and IDLE_SCAN_SIZE_LIMIT_EXCEEDED count as
                            // successful requests in the stats, READ_TIMEOUT as a timeout, and
                            // every other failure as an error.
                            RequestStats.Outcome outcome = RequestStats.Outcome.ERROR;
                            switch(failure) {
                                case READ_TIMEOUT:
                                    outcome = RequestStats.Outcome.TIMEOUT;
                                    break;
                                case OK:
                                case SKELETON_APK_REQUIRED:
                                case IDLE_SCAN_SIZE_LIMIT_EXCEEDED:
                                    outcome = RequestStats.Outcome.SUCCESS;
                                    break;
                                default:
                                    break;
                            }
                            final long sent = this.request.response.bytesSent;
                            final long received = this.request.response.bytesReceived;
                            final List<Long> list = this.request.timings;
                            final List<Integer> codes = this.request.statuses;
                            final boolean ar = request.isFlagged();
                            final NetworkLayer.ResponseState responseState = this.request.responseState;
                            // The first attempt creates the stats object and later attempts add to
                            // it, so opres collects every online attempt of this scan.
                            if (opres.cacheStats == null)
                            opres.cacheStats = new SuccessRequestStats(outcome, sent, received, list, failure, codes, ar, responseState);
                            else
                            opres.cacheStats.addResult(outcome, sent, received, list, failure, codes, ar, responseState);
                        }
                    } else {
                        // No request is sent while offline; status and retry-after are -1, so only
                        // the policy decides whether to try again.
                        failure = NetworkLayer.RequestError.CANT_CONNECT;
                        lastError = ScanError.NO_NETWORK;
                        if (retry != null)
                            retry.recordDelay(100);
                        httpStatus = -1;
                        retryTimeout = -1;
                    }
                    final String str2 = new StringBuilder("mrq: ").append(failure.label).append(" (").append(request.getSha1()).append(")").toString();
                    if (str2 != null) Logger.debug("Ultralight", str2);
                    // Takes the failure path for any transport error, and also for OK responses
                    // carrying 5xx, 401 or 429. For example, OK with 503 sets serverError, records
                    // a hit and sets SERVER_ERROR.
                    if (failure != NetworkLayer.RequestError.OK || (httpStatus >= 500 && httpStatus < 600) || httpStatus == 401 || httpStatus == 429) {
                        boolean serverError = (httpStatus >= 500 && httpStatus < 600);
                        if (failure == NetworkLayer.RequestError.SKELETON_APK_REQUIRED) {
                            completed = true;
                            break;
                        } else if (failure == NetworkLayer.RequestError.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                            completed = true;
                            break;
                        } else if (failure == NetworkLayer.RequestError.CANCELLED) {
                            completed = false;
                            break;
                        } else if (failure == NetworkLayer.RequestError.NO_CONTENT) {
                            if (httpStatus == -1) {
                                completed = false;
                                break;
                            }
                        }
                        // These transport failures also count as server errors, so each adds a hit
                        // toward the ten-hit limit.
                        if (failure == NetworkLayer.RequestError.READ_TIMEOUT || failure == NetworkLayer.RequestError.UNEXPECTED_CLOSE || failure == NetworkLayer.RequestError.MALFORMED_REPLY) {
                            serverError = true;
                        }
                        if (serverError) {
                            String sha1y = request.getSha1();
                            this.cache.recordHit(sha1y);
                            lastError = ScanError.SERVER_ERROR;
                        }
                        // The default is to stop; only a retry policy with attempts or a pending
                        // delay left can turn it back on.
                        continuation = false; // should exit
                        if (retry != null && (retry.remaining > 0 || retry.pendingDelay > 0)) {
                            backoff = retry;
                            // A 401 sets AUTH_ERROR and refreshes the session. The first one
                            // without a Retry-After value loops again at once, because continue
                            // jumps straight to the loop condition; later ones wait on the
                            // backoff.
                            if (httpStatus == 401) {
                                lastError = ScanError.AUTH_ERROR;
                                config.refresh();
                                if (authentications == 0 && retryTimeout <= 0) {
                                    ++authentications;
                                    continuation = true;
                                    continue;
                                }
                            }
                            // Retry-After is treated as seconds and capped at one minute: 30 gives
                            // 30000 ms and 120 gives 60000 ms. A value of 0 or less keeps the
                            // policy's own delay.
                            if (retryTimeout > 0) backoff.pendingDelay = (retryTimeout > 60) ? 60 * 1000 : retryTimeout * 1000;
                            // The result of awaitNext decides whether another attempt runs; cancel
                            // resets this policy's barrier.
                            continuation = backoff.awaitNext();
                        }
                    } else {
                        // A 2xx accepts the response. Any other status that reaches here, such as
                        // 404 or 413, records a hit and stops without retrying.
                        if (httpStatus >= 200 && httpStatus < 300) {
                            completed = true;
                            break;
                        }
                        if (httpStatus == 413)
                            lastError = ScanError.TOO_LARGE;
                        String sha1z = request.getSha1();
                        this.cache.recordHit(sha1z);
                        completed = false;
                        break;
                    }
                } else {
                    // Ten or more recorded hits for this SHA-1 end the scan without a request, and
                    // scan then returns UNKNOWN.
                    this.lastError = ScanError.MIND_OVERHEATED;
                    completed = false;
                    break;
                }
            } while (continuation);
        } catch (UltralightAuthenticationException e) {
            // Ends the loop, including any pending retries; scan reports this as EXPIRED.
            lastError = ScanError.AUTH_ERROR;
        } catch (UltralightAuthNetworkException e) {
            // scan reports this as AUTHENTICATION_ERROR.
            lastError = ScanError.AUTH_NETWORK_ERROR;
        } catch (MalformedURLException e) {}
        // A malformed URL leaves completed false and lastError at NO_ERROR, since the URL is built
        // before that attempt sets any error; scan then reports ERROR.
        return completed;
    }

    private boolean isCancelled () {
        return cancelled;
    }

    private void setCancelled (boolean b) {
        cancelled = b;
    }

    /**
     * Can run while a scan is in progress on another thread. It sets the flag, aborts the current
     * request and the session, and resets the backoff barrier. The volatile fields are copied to
     * locals so each null check and call use the same object.
     */
    public final void cancel () {
        setCancelled(true);
        final NetworkLayer current = request;
        if (current != null)
            current.cancel();
        this.config.abort();
        final RetryBackoff currentBackoff = backoff;
        if (currentBackoff != null)
            currentBackoff.barrier.reset();
    }

    /**
     * Returns null before this instance has sent its first request.
     */
    public final synchronized String getReportId () {
        return request != null ? request.getReportId() : null;
    }
}
