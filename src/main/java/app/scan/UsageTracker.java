/*
 * Keeps one in-memory telemetry report of scan activity and saves it as indented JSON in the
 * Settings2 store under "ULSETT_z28". Collection follows the boolean setting "ULSETT_a5". The
 * tracker reads it at construction and then tracks it through its settings listener: it loads a
 * report when the setting is enabled, and drops the report and blanks the stored JSON when it is
 * disabled. Each record method folds one event into counters and saves after it, except while a
 * delivery session is open. beginSession hands out the accumulated report and starts a fresh one,
 * and endSession closes the session: on delivery it saves the fresh report, otherwise it first
 * adds back the counts from TelemetryReport.loadOrCreate.
 */
package app.scan;

import android.content.Context;

import app.scan.CloudStatsHolder.CloudCounts;
import com.google.android.gms.common.R;

import org.json.JSONException;

import java.util.Date;
import java.util.Locale;

public final class UsageTracker implements Settings2.SettingsListener {
    /**
     * Created lazily by getInstance and never reset, so the Context passed on the first call is
     * the one this tracker keeps.
     */
    private static UsageTracker instance;
    /**
     * True between a successful beginSession and the matching endSession. While it is true, the
     * record methods still count into the fresh report but skip saving, so the stored JSON stays
     * as last saved until endSession decides what to write.
     */
    private boolean sessionOpen;
    /**
     * Mirrors the "ULSETT_a5" setting; every record method and beginSession return early when it
     * is false.
     */
    private boolean enabled;
    /**
     * Null while collection is disabled; the enabled checks at the top of each method keep the
     * report from being dereferenced then.
     */
    private TelemetryReport stats;
    private final Context context;

    /**
     * Synchronized on the class so concurrent first calls build only one tracker; the context
     * argument matters only on the first call and is ignored afterwards.
     */
    public static synchronized UsageTracker getInstance(Context context) {
        if (UsageTracker.instance == null) {
            return UsageTracker.instance = new UsageTracker(context);
        }
        return UsageTracker.instance;
    }

    private UsageTracker(Context context) {
        this.sessionOpen = false;
        final Settings2 settings2 = Settings2.getInstance();
        // Registering the listener here means later changes to the setting arrive through
        // onSettingChanged, which reloads or drops the report.
        settings2.addListener("ULSETT_a5", this);
        this.enabled = settings2.getBoolean("ULSETT_a5");
        (this.context = context).deleteFile("ultralight_telemetry.dat");
        // When disabled at start no report exists; one is created only if the setting later turns
        // on.
        if (this.enabled) {
            this.stats = TelemetryReport.loadOrCreate();
        }
    }

    /**
     * Folds one ScanResult into the current report in this order: trigger and verdict counters,
     * then each optional per-service stats block that is non-null, then the result code and threat
     * name, and finally a save unless a session is open. A null trigger, verdict or resultCode
     * throws NullPointerException from its enum switch; enum values without a case count nothing.
     */
    public final synchronized void recordScan(final ScanResult scanResult) {
        if (!this.enabled) {
            return;
        }
        final TelemetryReport telemetryReport = this.stats;
        switch (scanResult.trigger) {
            case API_CALL: {
                ++telemetryReport.scannedOnApiCall;
                break;
            }
            case IDLE: {
                ++telemetryReport.scannedOnIdle;
                break;
            }
            case MEMCARD_INSERTED: {
                ++telemetryReport.scannedOnMemcardInsert;
                break;
            }
            case ON_INSTALL: {
                ++telemetryReport.scannedOnInstall;
                break;
            }
            case BOOT_SCAN: {
                ++telemetryReport.scannedOnReboot;
                break;
            }
            default: {
                break;
            }
        }
        switch (scanResult.verdict) {
            case MALWARE: {
                ++telemetryReport.malwareCount;
                break;
            }
            case PUA: {
                ++telemetryReport.puaCount;
                break;
            }
            default: {
                break;
            }
        }
        // Each stats block is optional; a null block leaves its aggregate untouched, so a scan
        // that never reached a service adds nothing for it.
        final RequestStats requestStats = scanResult.requestStats;
        if (requestStats != null) {
            // Five numeric totals are added field by field and the success sizes are recorded into
            // the aggregate's collector. endSession merges exactly these fields the same way, so
            // the two places must stay in step.
            final R.if_ lorsFrsStats = telemetryReport.lorsFrsStats;
            lorsFrsStats.ˏ += requestStats.requestCount;
            lorsFrsStats.ˋ += requestStats.bytesReceived;
            lorsFrsStats.ˎ += requestStats.bytesSent;
            lorsFrsStats.ॱ += requestStats.errorCount;
            lorsFrsStats.ˊ += requestStats.timeoutCount;
            lorsFrsStats.ʼ.recordAll(requestStats.successSizes);
        }
        // sessionCount rises by one for each scan carrying this block, while lookupCount rises by
        // the block's own count; two scans with 3 and 5 lookups give sessionCount 2 and
        // lookupCount 8.
        final CloudLookup scanboxStats = scanResult.scanboxStats;
        if (scanboxStats != null) {
            final ScanSessionStats karmaSdkStats = telemetryReport.karmaSdkStats;
            ++karmaSdkStats.sessionCount;
            karmaSdkStats.lookupCount += scanboxStats.lookupCount;
            karmaSdkStats.pendingSessions = karmaSdkStats.pendingSessions;
            karmaSdkStats.completedSessions = karmaSdkStats.completedSessions;
            karmaSdkStats.lookupSizes.recordAll(scanboxStats.lookupSizes);
            karmaSdkStats.lookupTimes.recordAll(scanboxStats.lookupTimes);
        }
        // The same failure stats are tallied twice, once into requestTotals.failureTotals and once
        // into failureStats, while success sizes go to their own collector.
        final FailureRequestStats failureRequestStats = scanResult.orspStats;
        if (failureRequestStats != null) {
            final RequestStats2 scanboxStats2 = telemetryReport.scanboxStats;
            final RequestTotals requestTotals = scanboxStats2.requestTotals;
            requestTotals.requestCount += failureRequestStats.requestCount;
            requestTotals.bytesSent += failureRequestStats.bytesSent;
            requestTotals.bytesReceived += failureRequestStats.bytesReceived;
            requestTotals.errorCount += failureRequestStats.errorCount;
            requestTotals.timeoutCount += failureRequestStats.timeoutCount;
            requestTotals.successCount += failureRequestStats.successCount;
            requestTotals.failureTotals.tallyFailures(failureRequestStats);
            scanboxStats2.successSizes.recordAll(failureRequestStats.successSizes);
            scanboxStats2.failureStats.tallyFailures(failureRequestStats);
            final ClientStats clientStats = scanboxStats2.clientStats;
            // Each HTTP code lands in exactly one counter, except -1, which is skipped. Exact
            // cases are tried first, then the 500–599 range, then statusOther, so 503 counts only
            // in status503, while 502 goes to status5xx and 302 to statusOther.
            for (final Integer code : failureRequestStats.httpCodes) {
                final int intValue = code.intValue();
                switch (intValue) {
                    // A code of -1 adds nothing, not even to statusOther, so the counters here can
                    // sum to less than the number of codes.
                    case -1: {
                        continue;
                    }
                    case 100: {
                        ++clientStats.status100;
                        continue;
                    }
                    case 200: {
                        ++clientStats.status200;
                        continue;
                    }
                    case 202: {
                        ++clientStats.status202;
                        continue;
                    }
                    case 204: {
                        ++clientStats.status204;
                        continue;
                    }
                    case 399: {
                        ++clientStats.status399;
                        continue;
                    }
                    case 400: {
                        ++clientStats.status400;
                        continue;
                    }
                    case 401: {
                        ++clientStats.status401;
                        continue;
                    }
                    case 408: {
                        ++clientStats.status408;
                        continue;
                    }
                    case 413: {
                        ++clientStats.status413;
                        continue;
                    }
                    case 429: {
                        ++clientStats.status429;
                        continue;
                    }
                    case 503: {
                        ++clientStats.status503;
                        continue;
                    }
                    default: {
                        if (intValue >= 500 && intValue <= 599) {
                            ++clientStats.status5xx;
                            continue;
                        }
                        ++clientStats.statusOther;
                        continue;
                    }
                }
            }
        }
        if (scanResult.cacheStats != null) {
            // Six totals are added into the nested totals object and the success sizes recorded,
            // mirroring the merge in endSession.
            final com.google.android.gms.base.R.If mindStats = telemetryReport.mindStats;
            final SuccessRequestStats cacheStats = scanResult.cacheStats;
            final com.google.android.gms.base.R.aux mindTotals = mindStats.ˊ;
            mindTotals.ˋ += cacheStats.requestCount;
            mindTotals.ˎ += cacheStats.bytesSent;
            mindTotals.ˊ += cacheStats.bytesReceived;
            mindTotals.ॱ += cacheStats.errorCount;
            mindTotals.ˏ += cacheStats.timeoutCount;
            mindTotals.ॱॱ += cacheStats.successCount;
            mindStats.ˏ.recordAll(cacheStats.successSizes);
            final ScanStats scanStats = mindStats.ˋ;
            // Each request error in auxResults adds one to its own ScanStats counter; error values
            // without a case are ignored.
            for (final NetworkLayer.RequestError requestError : cacheStats.auxResults) {
                switch (requestError) {
                    case CANCELLED: {
                        ++scanStats.cancelled;
                        continue;
                    }
                    case CANT_CONNECT: {
                        ++scanStats.cantConnect;
                        continue;
                    }
                    case SERVER_NOT_TRUSTED: {
                        ++scanStats.serverNotTrusted;
                        continue;
                    }
                    case NO_CONTENT: {
                        ++scanStats.noContent;
                        continue;
                    }
                    case EXPIRED: {
                        ++scanStats.expired;
                        continue;
                    }
                    case UNEXPECTED_CLOSE: {
                        ++scanStats.unexpectedClose;
                        continue;
                    }
                    case MALFORMED_REPLY: {
                        ++scanStats.malformedReply;
                        continue;
                    }
                    case READ_TIMEOUT: {
                        ++scanStats.readTimeout;
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            // httpErrors counts codes of 400 or above except 401, 413 and 429. For example, the
            // codes 404, 429 and 503 add 2, and 200 or -1 add nothing.
            for (final Integer code : cacheStats.httpCodes) {
                final int intValue = code.intValue();
                if (intValue >= 400 && intValue != 401 && intValue != 413 && intValue != 429) {
                    ++scanStats.httpErrors;
                }
            }
            final ScanCounters totals = scanStats.totals;
            // Each response state adds one to its counter in totals. After the loop, the whole raw
            // code list is also handed to a further aggregate on mindStats, so codes are kept
            // beyond the httpErrors tally.
            for (final NetworkLayer.ResponseState responseState : cacheStats.details) {
                switch (responseState) {
                    case PREVIEW_RESPONSE_EMPTY: {
                        ++totals.previewResponseEmpty;
                        continue;
                    }
                    case PREVIEW_NO_ACTION_OR_RESULT: {
                        ++totals.previewNoActionOrResult;
                        continue;
                    }
                    case PREVIEW_RESPONSE_NOT_JSON: {
                        ++totals.previewResponseNotJson;
                        continue;
                    }
                    case FINAL_NO_RESULT: {
                        ++totals.finalNoResult;
                        continue;
                    }
                    case FINAL_HAS_ACTION_NO_RESULT: {
                        ++totals.finalHasActionNoResult;
                        continue;
                    }
                    case FINAL_HAS_ACTION_WITH_RESULT: {
                        ++totals.finalHasActionWithResult;
                        continue;
                    }
                    case FINAL_RESPONSE_EMPTY: {
                        ++totals.finalResponseEmpty;
                        continue;
                    }
                    case FINAL_RESPONSE_NOT_JSON: {
                        ++totals.finalResponseNotJson;
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            mindStats.ˎ.addAll(cacheStats.httpCodes);
        }
        final CloudStats karmaStats = scanResult.karmaStats;
        if (karmaStats != null) {
            final CloudCounts doormanStats = telemetryReport.doormanStats;
            doormanStats.queries += karmaStats.requestCount;
            doormanStats.responseCount += karmaStats.responseCount;
            doormanStats.timeouts += karmaStats.timeoutCount;
            doormanStats.cancelCount += karmaStats.cancelCount;
            doormanStats.bytesSent += karmaStats.bytesSent;
            doormanStats.bytesReceived += karmaStats.bytesReceived;
            doormanStats.retryCount += karmaStats.retryCount;
            doormanStats.errors += karmaStats.errorCount;
            doormanStats.connectFailures += karmaStats.connectFailures;
            doormanStats.uploadBytes += karmaStats.uploadBytes;
            doormanStats.downloadBytes += karmaStats.downloadBytes;
            // Same bucketing pattern as the client codes, but with a different set: 403 has its
            // own counter here and 503 has none. For example, 503 and 504 both add to status5xx,
            // while 302 adds to statusOther.
            for (final Integer code : karmaStats.statusCodes) {
                final int intValue = code.intValue();
                switch (intValue) {
                    case -1: {
                        continue;
                    }
                    case 200: {
                        ++doormanStats.status200;
                        continue;
                    }
                    case 400: {
                        ++doormanStats.status400;
                        continue;
                    }
                    case 401: {
                        ++doormanStats.status401;
                        continue;
                    }
                    case 403: {
                        ++doormanStats.status403;
                        continue;
                    }
                    case 429: {
                        ++doormanStats.status429;
                        continue;
                    }
                    default: {
                        if ((intValue <= 599) & (intValue >= 500)) {
                            ++doormanStats.status5xx;
                            continue;
                        }
                        ++doormanStats.statusOther;
                        continue;
                    }
                }
            }
        }
        // At most one verdict counter rises per scan; result codes without a case add nothing.
        final CacheStats scanVerdicts = telemetryReport.scanVerdicts;
        switch (scanResult.resultCode) {
            case CACHE_CLEAN: {
                ++scanVerdicts.cacheClean;
                break;
            }
            case CACHE_101: {
                ++scanVerdicts.cache101;
                break;
            }
            case CACHE_NODETECTION: {
                ++scanVerdicts.cacheNoDetection;
                break;
            }
            case CACHE_DETECTION: {
                ++scanVerdicts.cacheDetection;
                break;
            }
            case ORSP_CLEAN: {
                ++scanVerdicts.orspClean;
                break;
            }
            case ORSP_101: {
                ++scanVerdicts.orsp101;
                break;
            }
            case ORSP_DETECTION: {
                ++scanVerdicts.orspDetection;
                break;
            }
            case KARMA_SDK_CLEAN: {
                ++scanVerdicts.karmaClean;
                break;
            }
            case KARMA_SDK_101: {
                ++scanVerdicts.karma101;
                break;
            }
            case KARMA_SDK_DETECTION: {
                ++scanVerdicts.karmaDetection;
                break;
            }
            case SCANBOX_DETECTION: {
                ++scanVerdicts.scanboxDetection;
                break;
            }
            case SCANBOX_CLEAN: {
                ++scanVerdicts.scanboxNoDetection;
                break;
            }
            case SCANBOX_TOO_LARGE: {
                ++scanVerdicts.scanboxTooLarge;
                break;
            }
            case SCANBOX_IDLE_SIZE_EXCEEDED: {
                ++scanVerdicts.scanboxIdleSizeExceeded;
                break;
            }
            default: {
                break;
            }
        }
        if (scanResult.threatName != null) {
            switch (scanResult.threatName.toUpperCase(Locale.US)) {
                case "APK": {
                    ++telemetryReport.reservedCounter1;
                    break;
                }
                case "EICAR": {
                    ++telemetryReport.reservedCounter2;
                    break;
                }
                case "PE": {
                    ++telemetryReport.reservedCounter3;
                    break;
                }
                case "ELF": {
                    ++telemetryReport.reservedCounter4;
                    break;
                }
                case "JAR": {
                    ++telemetryReport.reservedCounter5;
                    break;
                }
                case "JPEG": {
                    ++telemetryReport.reservedCounter6;
                    break;
                }
                case "PNG": {
                    ++telemetryReport.reservedCounter7;
                    break;
                }
                case "GIF": {
                    ++telemetryReport.reservedCounter8;
                    break;
                }
                case "PDF": {
                    ++telemetryReport.reservedCounter9;
                    break;
                }
                case "JAVA": {
                    ++telemetryReport.reservedCounter10;
                    break;
                }
                case "FLASH": {
                    ++telemetryReport.reservedCounter11;
                    break;
                }
                // MEDIA_FTYP falls through, so it adds one to both reservedCounter12 and
                // reservedCounter13; any name matching no case adds to reservedCounter13 only.
                case "MEDIA_FTYP": {
                    ++telemetryReport.reservedCounter12;
                    // fallthrough
                }
                default: {
                    ++telemetryReport.reservedCounter13;
                    break;
                }
            }
        }
        // Saves the whole report as JSON indented by four spaces after each event. A JSONException
        // only prints a stack trace, so the in-memory counts stay intact but the stored copy keeps
        // its previous content.
        if (!this.sessionOpen) {
            final TelemetryReport stats = this.stats;
            final Settings2 settings2 = Settings2.getInstance();
            try {
                settings2.setString("ULSETT_z28", stats.toJson().toString(4));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sorts an age in milliseconds into six ranges with boundaries at 28, 52, 76, 124 and 172
     * hours (100,800,000 ms is 28 × 3,600,000). Each bucket is named after its lower bound: 30
     * hours, or 108,000,000 ms, is not below the first limit but is below 187,200,000, so it lands
     * in bucket28. Negative ages count in bucket0, and anything of 172 hours or more counts in
     * bucket172.
     */
    public final synchronized void recordDatabaseAge(long ageMillis) {
        if (!this.enabled) {
            return;
        }
        final DatabaseAgeStats.DatabaseAgeBuckets databaseAgeStats = this.stats.idleIntervalHist;
        if (ageMillis < 100800000L) {
            ++databaseAgeStats.bucket0;
        }
        else if (ageMillis < 187200000L) {
            ++databaseAgeStats.bucket28;
        }
        else if (ageMillis < 273600000L) {
            ++databaseAgeStats.bucket52;
        }
        else if (ageMillis < 446400000L) {
            ++databaseAgeStats.bucket76;
        }
        else if (ageMillis < 619200000L) {
            ++databaseAgeStats.bucket124;
        }
        else {
            ++databaseAgeStats.bucket172;
        }
        // Same save rule as recordScan: one save per event, skipped while a session is open.
        if (!this.sessionOpen) {
            final TelemetryReport stats = this.stats;
            final Settings2 settings2 = Settings2.getInstance();
            try {
                settings2.setString("ULSETT_z28", stats.toJson().toString(4));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Boundaries double from 1 hour (3,600,000 ms) up to 16 hours. A 5-hour interval of 18,000,000
     * ms fails the 4-hour test and passes the 8-hour one, so it counts as under8h. Zero or
     * negative intervals count as under1h.
     */
    public final synchronized void recordUpdateInterval(long intervalMillis) {
        if (!this.enabled) {
            return;
        }
        final UpdateIntervalHistogram updateIntervalStats = this.stats.updateIntervalStats;
        if (intervalMillis < 3600000L) {
            ++updateIntervalStats.under1h;
        }
        else if (intervalMillis < 7200000L) {
            ++updateIntervalStats.under2h;
        }
        else if (intervalMillis < 14400000L) {
            ++updateIntervalStats.under4h;
        }
        else if (intervalMillis < 28800000L) {
            ++updateIntervalStats.under8h;
        }
        else if (intervalMillis < 57600000L) {
            ++updateIntervalStats.under16h;
        }
        else {
            ++updateIntervalStats.over16h;
        }
        // Saves only outside a session, as in the other record methods.
        if (!this.sessionOpen) {
            final TelemetryReport stats = this.stats;
            final Settings2 settings2 = Settings2.getInstance();
            try {
                settings2.setString("ULSETT_z28", stats.toJson().toString(4));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the accumulated report and swaps in a new one built from the same uuid and the stamp
     * taken here. It returns null when disabled or when a session is already open, so a second
     * call before endSession gets nothing. The tracker never writes to the returned object again.
     */
    public final synchronized TelemetryReport beginSession() {
        TelemetryReport report = null;
        if (!this.sessionOpen && this.enabled) {
            this.sessionOpen = true;
            report = this.stats;
            // The same Date becomes the old report's endTime and is passed to the new report's
            // constructor, so consecutive reports share one boundary instant.
            report.endTime = new Date();
            this.stats = new TelemetryReport(report.uuid, report.endTime);
        }
        return report;
    }

    /**
     * Only acts after a successful beginSession; without an open session it does nothing. If
     * collection was disabled in the meantime, the flag is just cleared and nothing is saved.
     */
    public final synchronized void endSession(boolean delivered) {
        if (!this.sessionOpen) {
            return;
        }
        this.sessionOpen = false;
        if (!this.enabled) {
            return;
        }
        // On delivery the stored JSON is overwritten by the fresh report, which holds only what
        // was recorded since beginSession.
        if (delivered) {
            final TelemetryReport stats = this.stats;
            final Settings2 settings2 = Settings2.getInstance();
            try {
                settings2.setString("ULSETT_z28", stats.toJson().toString(4));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Merge the persisted report back into the current one
        final TelemetryReport stored = TelemetryReport.loadOrCreate();
        final TelemetryReport report = this.stats;
        // startTime comes from the loaded report so the merged report spans both periods; fields
        // not set in this method keep the fresh report's values.
        report.startTime = stored.startTime;
        report.scannedOnInstall += stored.scannedOnInstall;
        report.scannedOnIdle += stored.scannedOnIdle;
        report.scannedOnMemcardInsert += stored.scannedOnMemcardInsert;
        report.scannedOnApiCall += stored.scannedOnApiCall;
        report.scannedOnReboot += stored.scannedOnReboot;
        report.malwareCount += stored.malwareCount;
        report.puaCount += stored.puaCount;
        report.reservedCounter1 += stored.reservedCounter1;
        report.reservedCounter2 += stored.reservedCounter2;
        report.reservedCounter3 += stored.reservedCounter3;
        report.reservedCounter4 += stored.reservedCounter4;
        report.reservedCounter5 += stored.reservedCounter5;
        report.reservedCounter6 += stored.reservedCounter6;
        report.reservedCounter7 += stored.reservedCounter7;
        report.reservedCounter8 += stored.reservedCounter8;
        report.reservedCounter9 += stored.reservedCounter9;
        report.reservedCounter10 += stored.reservedCounter10;
        report.reservedCounter11 += stored.reservedCounter11;
        report.reservedCounter12 += stored.reservedCounter12;
        report.reservedCounter13 += stored.reservedCounter13;
        // Nested aggregates are merged by adding each scalar field and calling merge on their
        // collectors. A counter added to recordScan needs a matching line here, or its undelivered
        // counts are lost whenever delivery fails.
        final R.if_ lorsFrsStats = report.lorsFrsStats;
        final R.if_ lorsFrsStats2 = stored.lorsFrsStats;
        lorsFrsStats.ˏ += lorsFrsStats2.ˏ;
        lorsFrsStats.ˎ += lorsFrsStats2.ˎ;
        lorsFrsStats.ˋ += lorsFrsStats2.ˋ;
        lorsFrsStats.ॱ += lorsFrsStats2.ॱ;
        lorsFrsStats.ˊ += lorsFrsStats2.ˊ;
        lorsFrsStats.ʼ.merge(lorsFrsStats2.ʼ);
        final ScanSessionStats karmaSdkStats = report.karmaSdkStats;
        final ScanSessionStats karmaSdkStats2 = stored.karmaSdkStats;
        karmaSdkStats.sessionCount += karmaSdkStats2.sessionCount;
        karmaSdkStats.lookupCount += karmaSdkStats2.lookupCount;
        // Unlike recordScan, these two session counters are summed from the loaded report here.
        karmaSdkStats.pendingSessions += karmaSdkStats2.pendingSessions;
        karmaSdkStats.completedSessions += karmaSdkStats2.completedSessions;
        karmaSdkStats.lookupSizes.merge(karmaSdkStats2.lookupSizes);
        karmaSdkStats.lookupTimes.merge(karmaSdkStats2.lookupTimes);
        final RequestStats2 scanboxStats = report.scanboxStats;
        final RequestStats2 scanboxStats2 = stored.scanboxStats;
        final RequestTotals requestTotals = scanboxStats.requestTotals;
        final RequestTotals requestTotals2 = scanboxStats2.requestTotals;
        requestTotals.requestCount += requestTotals2.requestCount;
        requestTotals.bytesSent += requestTotals2.bytesSent;
        requestTotals.bytesReceived += requestTotals2.bytesReceived;
        requestTotals.errorCount += requestTotals2.errorCount;
        requestTotals.timeoutCount += requestTotals2.timeoutCount;
        requestTotals.successCount += requestTotals2.successCount;
        requestTotals.failureTotals.merge(requestTotals2.failureTotals);
        scanboxStats.successSizes.merge(scanboxStats2.successSizes);
        scanboxStats.failureStats.merge(scanboxStats2.failureStats);
        final ClientStats clientStats = scanboxStats.clientStats;
        final ClientStats clientStats2 = scanboxStats2.clientStats;
        clientStats.status100 += clientStats2.status100;
        clientStats.status200 += clientStats2.status200;
        clientStats.status202 += clientStats2.status202;
        clientStats.status204 += clientStats2.status204;
        clientStats.status399 += clientStats2.status399;
        clientStats.status400 += clientStats2.status400;
        clientStats.status401 += clientStats2.status401;
        clientStats.status408 += clientStats2.status408;
        clientStats.status413 += clientStats2.status413;
        clientStats.status429 += clientStats2.status429;
        clientStats.status503 += clientStats2.status503;
        clientStats.status5xx += clientStats2.status5xx;
        clientStats.statusOther += clientStats2.statusOther;
        final com.google.android.gms.base.R.If mindStats = report.mindStats;
        final com.google.android.gms.base.R.If mindStats2 = stored.mindStats;
        final com.google.android.gms.base.R.aux mindTotals = mindStats.ˊ;
        final com.google.android.gms.base.R.aux mindTotals2 = mindStats2.ˊ;
        mindTotals.ˋ += mindTotals2.ˋ;
        mindTotals.ˎ += mindTotals2.ˎ;
        mindTotals.ˊ += mindTotals2.ˊ;
        mindTotals.ॱ += mindTotals2.ॱ;
        mindTotals.ˏ += mindTotals2.ˏ;
        mindTotals.ॱॱ += mindTotals2.ॱॱ;
        mindStats.ˏ.merge(mindStats2.ˏ);
        final ScanStats scanStats = mindStats.ˋ;
        final ScanStats scanStats2 = mindStats2.ˋ;
        scanStats.cancelled += scanStats2.cancelled;
        scanStats.cantConnect += scanStats2.cantConnect;
        scanStats.serverNotTrusted += scanStats2.serverNotTrusted;
        scanStats.noContent += scanStats2.noContent;
        scanStats.expired += scanStats2.expired;
        scanStats.unexpectedClose += scanStats2.unexpectedClose;
        scanStats.malformedReply += scanStats2.malformedReply;
        scanStats.readTimeout += scanStats2.readTimeout;
        scanStats.httpErrors += scanStats2.httpErrors;
        final ScanCounters totals = scanStats.totals;
        final ScanCounters totals2 = scanStats2.totals;
        totals.previewResponseEmpty += totals2.previewResponseEmpty;
        totals.previewNoActionOrResult += totals2.previewNoActionOrResult;
        totals.previewResponseNotJson += totals2.previewResponseNotJson;
        totals.finalNoResult += totals2.finalNoResult;
        totals.finalHasActionNoResult += totals2.finalHasActionNoResult;
        totals.finalHasActionWithResult += totals2.finalHasActionWithResult;
        totals.finalResponseEmpty += totals2.finalResponseEmpty;
        totals.finalResponseNotJson += totals2.finalResponseNotJson;
        // This aggregate combines through mergeFrom rather than merge.
        mindStats.ˎ.mergeFrom(mindStats2.ˎ);
        final CloudCounts doormanStats = report.doormanStats;
        final CloudCounts doormanStats2 = stored.doormanStats;
        doormanStats.queries += doormanStats2.queries;
        doormanStats.responseCount += doormanStats2.responseCount;
        doormanStats.timeouts += doormanStats2.timeouts;
        doormanStats.cancelCount += doormanStats2.cancelCount;
        doormanStats.bytesSent += doormanStats2.bytesSent;
        doormanStats.bytesReceived += doormanStats2.bytesReceived;
        doormanStats.retryCount += doormanStats2.retryCount;
        doormanStats.errors += doormanStats2.errors;
        doormanStats.connectFailures += doormanStats2.connectFailures;
        doormanStats.uploadBytes += doormanStats2.uploadBytes;
        doormanStats.downloadBytes += doormanStats2.downloadBytes;
        doormanStats.status200 += doormanStats2.status200;
        doormanStats.status400 += doormanStats2.status400;
        doormanStats.status401 += doormanStats2.status401;
        doormanStats.status403 += doormanStats2.status403;
        doormanStats.status429 += doormanStats2.status429;
        doormanStats.status5xx += doormanStats2.status5xx;
        doormanStats.statusOther += doormanStats2.statusOther;
        final CacheStats scanVerdicts = report.scanVerdicts;
        final CacheStats scanVerdicts2 = stored.scanVerdicts;
        scanVerdicts.cacheClean += scanVerdicts2.cacheClean;
        scanVerdicts.cache101 += scanVerdicts2.cache101;
        scanVerdicts.cacheNoDetection += scanVerdicts2.cacheNoDetection;
        scanVerdicts.cacheDetection += scanVerdicts2.cacheDetection;
        scanVerdicts.orspClean += scanVerdicts2.orspClean;
        scanVerdicts.orsp101 += scanVerdicts2.orsp101;
        scanVerdicts.orspDetection += scanVerdicts2.orspDetection;
        scanVerdicts.karmaClean += scanVerdicts2.karmaClean;
        scanVerdicts.karma101 += scanVerdicts2.karma101;
        scanVerdicts.karmaDetection += scanVerdicts2.karmaDetection;
        scanVerdicts.scanboxDetection += scanVerdicts2.scanboxDetection;
        scanVerdicts.scanboxNoDetection += scanVerdicts2.scanboxNoDetection;
        scanVerdicts.scanboxTooLarge += scanVerdicts2.scanboxTooLarge;
        scanVerdicts.scanboxIdleSizeExceeded += scanVerdicts2.scanboxIdleSizeExceeded;
        final DatabaseAgeStats.DatabaseAgeBuckets databaseAgeStats = report.idleIntervalHist;
        final DatabaseAgeStats.DatabaseAgeBuckets databaseAgeStats2 = stored.idleIntervalHist;
        databaseAgeStats.bucket0 += databaseAgeStats2.bucket0;
        databaseAgeStats.bucket28 += databaseAgeStats2.bucket28;
        databaseAgeStats.bucket52 += databaseAgeStats2.bucket52;
        databaseAgeStats.bucket76 += databaseAgeStats2.bucket76;
        databaseAgeStats.bucket124 += databaseAgeStats2.bucket124;
        databaseAgeStats.bucket172 += databaseAgeStats2.bucket172;
        final UpdateIntervalHistogram updateIntervalStats = report.updateIntervalStats;
        final UpdateIntervalHistogram updateIntervalStats2 = stored.updateIntervalStats;
        updateIntervalStats.under1h += updateIntervalStats2.under1h;
        updateIntervalStats.under2h += updateIntervalStats2.under2h;
        updateIntervalStats.under4h += updateIntervalStats2.under4h;
        updateIntervalStats.under8h += updateIntervalStats2.under8h;
        updateIntervalStats.under16h += updateIntervalStats2.under16h;
        updateIntervalStats.over16h += updateIntervalStats2.over16h;
        // Saves unconditionally, since the session flag was already cleared; a JSONException again
        // only prints.
        final TelemetryReport stats = this.stats;
        final Settings2 settings2 = Settings2.getInstance();
        try {
            settings2.setString("ULSETT_z28", stats.toJson().toString(4));
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disabling drops the in-memory report and writes an empty string over the stored JSON, so
     * counts not yet delivered are discarded. Enabling starts from TelemetryReport.loadOrCreate.
     * sessionOpen is left as it is, so a session open across a disable is closed by endSession's
     * early return without saving.
     */
    private synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            this.stats = null;
            Settings2.getInstance().setString("ULSETT_z28", "");
        }
        else {
            this.stats = TelemetryReport.loadOrCreate();
        }
        this.enabled = enabled;
    }

    @Override
    public final void onSettingChanged(final String key, final Object value) {
        // Reacts only to the "ULSETT_a5" key. The value is cast and unboxed to boolean, so null
        // throws NullPointerException and a non-Boolean throws ClassCastException. This method is
        // not synchronized itself; setEnabled takes the lock.
        if ("ULSETT_a5".equals(key)) {
            this.setEnabled((boolean)value);
        }
    }
}
