/*
 * Runs a cloud lookup for one file through a retry loop. Each pass waits for a network, picks a
 * pending request option, authorizes it through AuthManager and hands all options to ScanResolver.
 * Each authorized pass adds its elapsed time to the caller's CloudLookup stats. A final verdict
 * fills the caller's ScanResult with a verdict and result code and ends the loop; otherwise the
 * AuthManager status decides whether the RetryBackoff allows another pass. Every other outcome
 * returns UNKNOWN.
 */
package app.scan;

import android.text.TextUtils;

import app.scan.ScannerService;
import app.scan.DoormanClient2.RequestOptions;

import com.telteno.ufo.Infection;

import java.util.List;

public final class KarmaScanner {

    public AuthManager authManager;

    private NetworkMonitor networkState;

    private boolean cancelled = false;

    /**
     * Holds the caller's policy only while awaitNext blocks; it is cleared right after.
     */
    private RetryBackoff retryPolicy = null;

    public KarmaScanner (AuthManager config) {
        authManager = config;
        networkState = NetworkMonitor.getInstance();
    }

    /**
     * Updates opres in place and returns UNKNOWN unless a pass produced a final result. It also
     * stops early with UNKNOWN when the target yields no entries or no entry is still pending.
     */
    public final ScannerService.ScanResult scan (FileEntry target, Infection infection, RetryBackoff policy, ScanResult opres) {
        reset();
        ScannerService.ScanResult decremented = ScannerService.ScanResult.UNKNOWN;
        opres.statusKind = ScanResolver.ScanResult.ScanDetail.NORMAL;
        boolean retry = true; // should loop
        ScanResolver.ScanResult result = new ScanResolver.ScanResult(ScannerService.ScanResult.UNKNOWN, ScanResolver.ScanResult.ScanDetail.NORMAL);
        AuthManager.AuthResult authResult = new AuthManager.AuthResult();
        final List<RequestOptions> options = ScanResolver.collectEntries(target);
        if (options.size() == 0)
            return ScannerService.ScanResult.UNKNOWN;
        do {
            // Offline passes skip authorization. The status set here sends them through the retry
            // branch, with 300 passed to recordDelay before the policy decides.
            boolean online = networkState.isOnline(ScannerService.getContext());
            if ( ! online) {
                authResult.status = AuthManager.AuthResult.Status2.ERROR_NO_NETWORK;
                if (policy != null)
                    policy.recordDelay(300);
            } else {
                RequestOptions selected = null;
                for (RequestOptions options2 : options) {
                    // The first option with a service name and a negative version counts as
                    // pending. authorize sets version to -1 for named options, so the same option
                    // can be picked again on a later pass.
                    if (! TextUtils.isEmpty(options2.serviceName) && options2.version < 0) {
                        selected = options2;
                        break;
                    }
                }
                if (selected == null)
                    return ScannerService.ScanResult.UNKNOWN;
                if (target.getType() == FileEntry.ThreatType.APK) {
                    ApkFile fa = (ApkFile) target;
                    fa.requestsPermission(selected.serviceName);
                }
                authResult = this.authManager.authorize(selected);
                long elapsed = authResult.elapsed;
                // The first lookup creates the stats with its time; later lookups increment the
                // count and append their time.
                if (opres.scanboxStats == null) {
                    opres.scanboxStats = new CloudLookup(elapsed);
                } else {
                    CloudLookup ss = opres.scanboxStats;
                    ++ss.lookupCount;
                    ss.lookupTimes.add(elapsed);
                }
                result = ScanResolver.scan(target, options, infection);
                ScannerService.ScanResult current = result.result;
                // Only these four results are final. Any other, such as UNKNOWN, leaves verdict
                // and result code untouched and falls through to the retry switch.
                if (current == ScannerService.ScanResult.CANCELLED || current == ScannerService.ScanResult.CLEAN || current == ScannerService.ScanResult.INFECTED || current == ScannerService.ScanResult.INFECTED_PUA) {
                    opres.statusKind = result.detail;
                    if (result.result == ScannerService.ScanResult.INFECTED) {
                        opres.verdict = ScanResult.Verdict.MALWARE;
                        opres.resultCode = ScanResult.ResultCode.KARMA_SDK_DETECTION;
                    } else if (result.result == ScannerService.ScanResult.INFECTED_PUA) {
                        opres.verdict = ScanResult.Verdict.PUA;
                        opres.resultCode = ScanResult.ResultCode.KARMA_SDK_DETECTION;
                    } else if (result.result == ScannerService.ScanResult.CLEAN) {
                        opres.verdict = ScanResult.Verdict.CLEAN;
                        // A clean result gets a result code only for the three listed details; any
                        // other detail leaves resultCode as it was.
                        switch (result.detail) {
                            case MIND:
                                opres.resultCode = ScanResult.ResultCode.CACHE_NODETECTION;
                                break;
                            case _101:
                                opres.resultCode = ScanResult.ResultCode.KARMA_SDK_101;
                                break;
                            case NORMAL:
                                opres.resultCode = ScanResult.ResultCode.KARMA_SDK_CLEAN;
                                break;
                        }
                    }
                    // This is the only value returned besides UNKNOWN, so a loop that ends without
                    // a final result returns UNKNOWN.
                    decremented = result.result;
                    break;
                }
            }
            // OK and any status not listed go through the retry policy like the error statuses.
            switch (authResult.status) {
                default:
                case ERROR_TIMEOUT:
                case AUTHENTICATION_TIMEOUT:
                case ERROR:
                case ERROR_NO_NETWORK:
                    retry = false;
                    // Another pass happens only if the policy has attempts or a pending delay left
                    // and awaitNext returns true; without a policy the loop ends.
                    if (policy != null && (policy.remaining > 0 || policy.pendingDelay > 0)) {
                        retryPolicy = policy;
                        retry = retryPolicy.awaitNext();
                        retryPolicy = null;
                    }
                    break;
                // These statuses end the loop without consulting the policy.
                case INITIALIZATION_FAILED:
                case CANCELLED:
                case EXPIRED:
                    retry = false;
            }
        } while (retry);
        // Logs the last resolver result, or the UNKNOWN and NORMAL codes when no pass reached the
        // resolver.
        final String str2 = new StringBuilder("kfr: ").append(result.result.code).append(" ").append(result.detail.code).append(" (").append(target.getSha1()).append(")").toString();
        if (str2 != null) Logger.debug("Ultralight", str2);
        return decremented;
    }

    private synchronized void reset () {
        cancelled = false;
    }
}
