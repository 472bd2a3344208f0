package app.scan;

import android.text.TextUtils;

import app.scan.AppContextHolder.UltralightResult;
import app.scan.KarmaService.RequestOptions;

import com.telteno.ufo.Infection;

import java.util.List;

public final class KarmaScanner {

    public AuthManager authManager;

    private NetworkMonitor networkState;

    private boolean cancelled = false;

    private RetryPolicy retryPolicy = null;

    public KarmaScanner (AuthManager config) {
        authManager = config;
        networkState = NetworkMonitor.getInstance();
    }

    /**
     * Tries each entry with a service name and a negative version. authorize sets version to -2 or
     * -1, so the same entry can be chosen again on a retry.
     */
    public final UltralightResult scan (ScanTarget target, Infection infection, RetryPolicy policy, ScanResult2 opres) {
        // Clears the cancel flag; cancelled is never read in this class.
        reset();
        UltralightResult decremented = UltralightResult.UNKNOWN;
        opres.statusKind = InfectionReporter.ScanResult.ScanDetail.NORMAL;
        boolean retry = true; // should loop
        InfectionReporter.ScanResult result = new InfectionReporter.ScanResult(UltralightResult.UNKNOWN, InfectionReporter.ScanResult.ScanDetail.NORMAL);
        AuthManager.AuthResult authResult = new AuthManager.AuthResult();
        final List<RequestOptions> options = InfectionReporter.collectEntries(target);
        // A target with no entries is UNKNOWN with no network use or log line.
        if (options.size() == 0)
            return UltralightResult.UNKNOWN;
        do {
            boolean online = networkState.isOnline(AppContextHolder.getContext());
            if ( ! online) {
                authResult.status = AuthManager.AuthResult.Status2.ERROR_NO_NETWORK;
                if (policy != null)
                    policy.recordDelay(300);
            } else {
                RequestOptions selected = null;
                for (RequestOptions options2 : options) {
                    if (! TextUtils.isEmpty(options2.serviceName) && options2.version < 0) {
                        selected = options2;
                        break;
                    }
                }
                // Returns UNKNOWN without logging when no entry has a service name.
                if (selected == null)
                    return UltralightResult.UNKNOWN;
                if (target.getType() == ScanTarget.TargetType.APK) {
                    ApkTarget fa = (ApkTarget) target;
                    fa.requestsPermission(selected.serviceName);
                }
                authResult = this.authManager.authorize(selected);
                long elapsed = authResult.elapsed;
                // Every authorization attempt records its elapsed time, including the -1 left by
                // an unfilled result.
                if (opres.scanboxStats == null) {
                    opres.scanboxStats = new CloudLookup(elapsed);
                } else {
                    CloudLookup ss = opres.scanboxStats;
                    ++ss.count;
                    ss.timings.add(elapsed);
                }
                result = InfectionReporter.scan(target, options, infection);
                UltralightResult current = result.result;
                // Only final verdicts leave the loop; any other result is retried according to the
                // auth status.
                if (current == UltralightResult.CANCELLED || current == UltralightResult.CLEAN || current == UltralightResult.INFECTED || current == UltralightResult.INFECTED_PUA) {
                    opres.statusKind = result.detail;
                    if (result.result == UltralightResult.INFECTED) {
                        opres.verdict = ScanResult2.Verdict.MALWARE;
                        opres.resultCode = ScanResult2.ScanboxStatus.KARMA_SDK_DETECTION;
                    } else if (result.result == UltralightResult.INFECTED_PUA) {
                        opres.verdict = ScanResult2.Verdict.PUA;
                        opres.resultCode = ScanResult2.ScanboxStatus.KARMA_SDK_DETECTION;
                    } else if (result.result == UltralightResult.CLEAN) {
                        opres.verdict = ScanResult2.Verdict.CLEAN;
                        switch (result.detail) {
                            case MIND:
                                opres.resultCode = ScanResult2.ScanboxStatus.CACHE_NODETECTION;
                                break;
                            case _101:
                                opres.resultCode = ScanResult2.ScanboxStatus.KARMA_SDK_101;
                                break;
                            case NORMAL:
                                opres.resultCode = ScanResult2.ScanboxStatus.KARMA_SDK_CLEAN;
                                break;
                        }
                    }
                    decremented = result.result;
                    break;
                }
            }
            // OK and any status not listed leave retry true, so the loop runs again without
            // waiting.
            switch (authResult.status) {
                case ERROR_TIMEOUT:
                case AUTHENTICATION_TIMEOUT:
                case ERROR:
                case ERROR_NO_NETWORK:
                    retry = false;
                    if (policy != null && (policy.remaining > 0 || policy.pendingDelay > 0)) {
                        // Stored only while waiting and then cleared.
                        retryPolicy = policy;
                        retry = retryPolicy.awaitNext();
                        retryPolicy = null;
                    }
                    break;
                case INITIALIZATION_FAILED:
                case CANCELLED:
                case EXPIRED:
                    // These statuses end at once, without using the retry policy.
                    retry = false;
            }
        } while (retry);
        final String str2 = new StringBuilder("kfr: ").append(result.result.code).append(" ").append(result.detail.code).append(" (").append(target.getSha1()).append(")").toString();
        if (str2 != null) Log2.log("Ultralight", str2);
        // Stays UNKNOWN unless a final verdict was reached; the log line still shows the last
        // result.
        return decremented;
    }

    private synchronized void reset () {
        cancelled = false;
    }
}
