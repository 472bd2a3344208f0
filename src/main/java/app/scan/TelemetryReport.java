/*
 * Keeps the running scan-telemetry counters and saves them as JSON so they survive between runs.
 * loadOrCreate reads the saved string under one settings key and gives it to parseJson. parseJson
 * returns a filled report only if the type tag, the start time and every expected counter can be
 * read. Otherwise it returns null, and loadOrCreate starts a new report with a random UUID and the
 * current time. toJson writes the same tag, time format and nested keys that parseJson reads back,
 * so any change to one side must be made on the other as well.
 */
package app.scan;

import com.google.android.gms.common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class TelemetryReport {
    /**
     * The identifier is kept across save and reload, since parseJson passes the stored "uuid" to
     * the constructor. A new random value is made only when the stored JSON lacks that key or no
     * report could be loaded.
     */
    final UUID uuid;

    /**
     * The five per-trigger file counters are written at the top level under the
     * "scanned_files_on_*" keys, and parseJson requires each of them.
     */
    long scannedOnInstall;
    long scannedOnIdle;
    long scannedOnMemcardInsert;
    long scannedOnApiCall;
    long scannedOnReboot;

    /**
     * These two counts are written and read as the nested "infections" object, not as top-level
     * keys.
     */
    long malwareCount;
    long puaCount;

    Date startTime;
    /**
     * Neither toJson nor parseJson touches endTime, so a report from loadOrCreate always has a
     * null endTime until something sets it. TelemetryUploader writes "end_time" only when it is
     * non-null.
     */
    Date endTime;

    CacheStats scanVerdicts;
    RequestStats2 scanboxStats;
    ScanSessionStats karmaSdkStats;
    com.google.android.gms.base.R.If mindStats;
    R.if_ lorsFrsStats;
    CloudStatsHolder.CloudCounts doormanStats;
    DatabaseAgeStats.DatabaseAgeBuckets idleIntervalHist;
    UpdateIntervalHistogram updateIntervalStats;
    
    long reservedCounter1;
    long reservedCounter2;
    long reservedCounter3;
    long reservedCounter4;
    long reservedCounter5;
    long reservedCounter6;
    long reservedCounter7;
    long reservedCounter8;
    long reservedCounter9;
    long reservedCounter10;
    long reservedCounter11;
    long reservedCounter12;
    long reservedCounter13;

    /**
     * Every nested statistics object is created here, so none is null after construction.
     * parseJson relies on this because it writes straight into their fields.
     */
    public TelemetryReport(UUID uuid, Date startTime) {
        this.uuid = uuid;
        // The start time is cloned, so later changes to the caller's Date object do not move this
        // report's start time.
        this.startTime = (Date) startTime.clone();
        this.lorsFrsStats = new R.if_();
        this.karmaSdkStats = new ScanSessionStats();
        this.scanboxStats = new RequestStats2();
        this.mindStats = new com.google.android.gms.base.R.If();
        this.doormanStats = new CloudStatsHolder.CloudCounts();
        this.scanVerdicts = new CacheStats();
        this.idleIntervalHist = new DatabaseAgeStats.DatabaseAgeBuckets();
        this.updateIntervalStats = new UpdateIntervalHistogram();
    }

    /**
     * Never returns null: any failure to read the stored report, including a stored report of
     * another type, quietly becomes a new empty report, and the stored counts are lost.
     */
    public static TelemetryReport loadOrCreate() {
        TelemetryReport report = parseJson(Settings2.getInstance().getString("ULSETT_z28"));
        return (null != report) ? report : new TelemetryReport(UUID.randomUUID(), new Date());
    }
    
    /**
     * Builds the form that is stored and later read back by parseJson. The "type" tag written here
     * is the exact string that parseJson checks.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "ul-telemetry-v5")
        .put("uuid", uuid.toString());
        
        // The pattern puts a colon, not a dot, before the milliseconds and uses UTC. parseJson
        // must use the same pattern and zone, or the reload fails and the report is replaced.
        // Because a new formatter is made on each call, no formatter instance is shared between
        // threads.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        jsonObject.put("start_time", timeFormat.format(startTime));
        
        jsonObject.put("scanned_files_on_install", scannedOnInstall);
        jsonObject.put("scanned_files_on_idle", scannedOnIdle);
        jsonObject.put("scanned_files_on_memcard_insert", scannedOnMemcardInsert);
        jsonObject.put("scanned_files_on_apicall", scannedOnApiCall);
        jsonObject.put("scanned_files_on_reboot", scannedOnReboot);

        JSONObject infectionsObj = new JSONObject();
        infectionsObj.put("malware", malwareCount);
        infectionsObj.put("pua", puaCount);
        jsonObject.put("infections", infectionsObj);

        // Each nested object serializes itself. If its output lacks any key that parseJson reads
        // for that section, the reload returns null.
        jsonObject.put("scan_verdicts", scanVerdicts.toJson());
        jsonObject.put("lorsp_frs", lorsFrsStats.ˋ());
        jsonObject.put("karma_sdk", karmaSdkStats.toJson());
        jsonObject.put("scanbox", scanboxStats.toJson());
        jsonObject.put("mind", mindStats.ॱ());
        jsonObject.put("doorman", doormanStats.toJson());

        // The two histograms are grouped under one "idle_scan" object, and parseJson reads them
        // back through that same nesting.
        JSONObject idleScanObj = new JSONObject();
        idleScanObj.put("interval_hist", idleIntervalHist.toJson());
        idleScanObj.put("wait_hist", updateIntervalStats.toJson());
        jsonObject.put("idle_scan", idleScanObj);
        
        return jsonObject;
    }

    /**
     * Returns null rather than throwing when the input is not a JSON object with the expected
     * type, time and counters. Checks run in order: syntax, type tag, start time, and then all
     * counters. So a partly valid report is never returned.
     */
    private static TelemetryReport parseJson(String telemetryJsonString) {
        JSONObject jsonObject;
        try {
            // nextValue gives the first JSON value in the string, and the cast assumes that value
            // is an object.
            jsonObject = (JSONObject) new JSONTokener(telemetryJsonString)
                .nextValue();
        } catch (JSONException jsonE) {
            jsonE.getMessage();
            return null;
        }

        // Validate the report, and verify it's from a version known to us
        try {
            // A report with any other type string is thrown away whole, with no attempt to convert
            // it.
            if (!jsonObject.getString("type").equals("ul-telemetry-v5")) {
                return null;
            }
        } catch (JSONException jsonE) {
            jsonE.getMessage();
            return null;
        }

        // Load the time, so we know when data collection started
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date startTime;
        try {
            startTime = timeFormat.parse(jsonObject.getString("start_time"));
        }
        catch (ParseException parseE) {
            parseE.getMessage();
            return null;
        }
        catch (JSONException jsonE) {
            jsonE.getMessage();
            return null;
        }
        
        // Load (or create) a GUID
        UUID uuid = UUID.fromString(jsonObject.optString("uuid", UUID.randomUUID().toString()));

        // At this point the report is valid, so populate it with data

        TelemetryReport report = new TelemetryReport(uuid, startTime);
        // Every key below is read with getLong or getJSONObject, which throw when the key is
        // absent. So one missing counter drops the whole report, and any key added to this block
        // makes previously stored reports unloadable.
        try {
            report.scannedOnInstall = jsonObject.getLong("scanned_files_on_install");
            report.scannedOnIdle = jsonObject.getLong("scanned_files_on_idle");
            report.scannedOnMemcardInsert = jsonObject.getLong("scanned_files_on_memcard_insert");
            report.scannedOnApiCall = jsonObject.getLong("scanned_files_on_apicall");
            report.scannedOnReboot = jsonObject.getLong("scanned_files_on_reboot");

            JSONObject infectionsObj = jsonObject.getJSONObject("infections");
            report.malwareCount = infectionsObj.getLong("malware");
            report.puaCount = infectionsObj.getLong("pua");

            // Fourteen verdict counters are copied one by one. Each JSON key must match the key
            // that CacheStats writes for the same field.
            JSONObject scanVerdictsObj = jsonObject.getJSONObject("scan_verdicts");
            report.scanVerdicts.cacheClean = scanVerdictsObj.getLong("cache_clean");
            report.scanVerdicts.cache101 = scanVerdictsObj.getLong("cache_101");
            report.scanVerdicts.cacheNoDetection = scanVerdictsObj.getLong("cache_no_detection");
            report.scanVerdicts.cacheDetection = scanVerdictsObj.getLong("cache_detection");
            report.scanVerdicts.orspClean = scanVerdictsObj.getLong("orsp_clean");
            report.scanVerdicts.orsp101 = scanVerdictsObj.getLong("orsp_101");
            report.scanVerdicts.orspDetection = scanVerdictsObj.getLong("orsp_detection");
            report.scanVerdicts.karmaClean = scanVerdictsObj.getLong("karma_clean");
            report.scanVerdicts.karma101 = scanVerdictsObj.getLong("karma_101");
            report.scanVerdicts.karmaDetection = scanVerdictsObj.getLong("karma_detection");
            report.scanVerdicts.scanboxDetection = scanVerdictsObj.getLong("scanbox_detection");
            report.scanVerdicts.scanboxNoDetection = scanVerdictsObj.getLong("scanbox_no_detection");
            report.scanVerdicts.scanboxTooLarge = scanVerdictsObj.getLong("scanbox_too_large");
            report.scanVerdicts.scanboxIdleSizeExceeded = scanVerdictsObj.getLong("scanbox_idle_size_exceeded");

            JSONObject lorsFrsStatsObj = jsonObject.getJSONObject("lorsp_frs");
            report.lorsFrsStats.ˏ = lorsFrsStatsObj.getLong("queries");
            report.lorsFrsStats.ˎ = lorsFrsStatsObj.getLong("tx_bytes");
            report.lorsFrsStats.ˋ = lorsFrsStatsObj.getLong("rx_bytes");
            report.lorsFrsStats.ॱ = lorsFrsStatsObj.getLong("errors");
            report.lorsFrsStats.ˊ = lorsFrsStatsObj.getLong("timeouts");
            // The nested histogram loads itself from its own JSON object, so a missing "rtt_hist"
            // object fails the whole load.
            report.lorsFrsStats.ʼ.loadFromJson(lorsFrsStatsObj.getJSONObject("rtt_hist"));

            JSONObject karmaSdkObj = jsonObject.getJSONObject("karma_sdk");
            // The field names here do not mirror the JSON keys: "files_scanned" goes into
            // sessionCount and "errors" into pendingSessions. Go by this mapping, not by the
            // names, when changing either side.
            report.karmaSdkStats.sessionCount = karmaSdkObj.getLong("files_scanned");
            report.karmaSdkStats.lookupCount = karmaSdkObj.getLong("queries");
            report.karmaSdkStats.pendingSessions = karmaSdkObj.getLong("errors");
            report.karmaSdkStats.completedSessions = karmaSdkObj.getLong("initialization_errors");
            report.karmaSdkStats.lookupTimes.loadFromJson(karmaSdkObj.getJSONObject("rtt_hist"));
            report.karmaSdkStats.lookupSizes.loadFromJson(karmaSdkObj.getJSONObject("error_codes"));

            JSONObject scanboxObj = jsonObject.getJSONObject("scanbox");
            // This is a local alias to the report's nested object, so each assignment through it
            // updates report.scanboxStats directly.
            RequestTotals apiStats = report.scanboxStats.requestTotals;
            apiStats.requestCount = scanboxObj.getLong("total_queries");
            apiStats.bytesSent = scanboxObj.getLong("tx_bytes");
            apiStats.bytesReceived = scanboxObj.getLong("rx_bytes");
            apiStats.errorCount = scanboxObj.getLong("total_errors");
            apiStats.timeoutCount = scanboxObj.getLong("timeouts");
            apiStats.successCount = scanboxObj.getLong("skeleton_queries");

            report.scanboxStats.successSizes.loadFromJson(scanboxObj.getJSONObject("rtt_hist"));

            // The error summary and the return codes are separate nested objects inside "scanbox",
            // and each one is required.
            JSONObject scanboxErrorsObj = scanboxObj.getJSONObject("error_summary");
            NetworkStats networkFailureStats = report.scanboxStats.failureStats;
            networkFailureStats.cancelled = scanboxErrorsObj.getLong("cancelled");
            networkFailureStats.cantConnect = scanboxErrorsObj.getLong("cant_connect");
            networkFailureStats.serverNotTrusted = scanboxErrorsObj.getLong("server_not_trusted");
            networkFailureStats.noContent = scanboxErrorsObj.getLong("no_content");
            networkFailureStats.unexpected100 = scanboxErrorsObj.getLong("unexpected_100");
            networkFailureStats.unexpectedClose = scanboxErrorsObj.getLong("unexpected_close");
            networkFailureStats.malformedReply = scanboxErrorsObj.getLong("malformed_reply");
            networkFailureStats.readTimeout = scanboxErrorsObj.getLong("read_timeout");
            networkFailureStats.httpErrors = scanboxErrorsObj.getLong("scan_returned_error");

            JSONObject scanboxReturnCodesObj = scanboxObj.getJSONObject("return_codes");
            ClientStats clientStats = report.scanboxStats.clientStats;
            // The return codes are stored under their string labels, such as "200" and "5xx", and
            // each label fills one field. A code with no label of its own is counted under
            // "unknown".
            clientStats.status100 = scanboxReturnCodesObj.getLong("100");
            clientStats.status200 = scanboxReturnCodesObj.getLong("200");
            clientStats.status202 = scanboxReturnCodesObj.getLong("202");
            clientStats.status204 = scanboxReturnCodesObj.getLong("204");
            clientStats.status399 = scanboxReturnCodesObj.getLong("399");
            clientStats.status400 = scanboxReturnCodesObj.getLong("400");
            clientStats.status401 = scanboxReturnCodesObj.getLong("401");
            clientStats.status408 = scanboxReturnCodesObj.getLong("408");
            clientStats.status413 = scanboxReturnCodesObj.getLong("413");
            clientStats.status429 = scanboxReturnCodesObj.getLong("429");
            clientStats.status503 = scanboxReturnCodesObj.getLong("503");
            clientStats.status5xx = scanboxReturnCodesObj.getLong("5xx");
            clientStats.statusOther = scanboxReturnCodesObj.getLong("unknown");

            JSONObject mindStatsObj = jsonObject.getJSONObject("mind");
            // An alias into the nested object of mindStats, so the writes below fill
            // report.mindStats in place.
            com.google.android.gms.base.R.aux mindApi = report.mindStats.ˊ;
            mindApi.ˋ = mindStatsObj.getLong("total_queries");
            mindApi.ˎ = mindStatsObj.getLong("tx_bytes");
            mindApi.ˊ = mindStatsObj.getLong("rx_bytes");
            mindApi.ॱ = mindStatsObj.getLong("total_errors");
            mindApi.ˏ = mindStatsObj.getLong("timeouts");
            mindApi.ॱॱ = mindStatsObj.getLong("skeleton_queries");

            report.mindStats.ˏ.loadFromJson(mindStatsObj.getJSONObject("rtt_hist"));

            JSONObject mindErrorsObj = mindStatsObj.getJSONObject("error_summary");
            // This local variable hides the mindStats field by name. It refers only to the
            // error-summary object inside report.mindStats.
            ScanStats mindStats = report.mindStats.ˋ;
            mindStats.cancelled = mindErrorsObj.getLong("cancelled");
            mindStats.cantConnect = mindErrorsObj.getLong("cant_connect");
            mindStats.serverNotTrusted = mindErrorsObj.getLong("server_not_trusted");
            mindStats.noContent = mindErrorsObj.getLong("no_content");
            mindStats.expired = mindErrorsObj.getLong("expired");
            mindStats.unexpectedClose = mindErrorsObj.getLong("unexpected_close");
            mindStats.malformedReply = mindErrorsObj.getLong("malformed_reply");
            mindStats.readTimeout = mindErrorsObj.getLong("read_timeout");
            mindStats.httpErrors = mindErrorsObj.getLong("scan_returned_error");

            // The malformed-reply breakdown sits one level deeper, inside "error_summary". Its
            // eight counters fill the totals object of that same error summary.
            JSONObject malformedDetailsObj = mindErrorsObj.getJSONObject("malformed_reply_details");
            ScanCounters scanMalformedDetails = mindStats.totals;
            scanMalformedDetails.previewResponseEmpty = malformedDetailsObj.getLong("preview_empty");
            scanMalformedDetails.previewNoActionOrResult = malformedDetailsObj.getLong("preview_no_action_no_result");
            scanMalformedDetails.previewResponseNotJson = malformedDetailsObj.getLong("preview_not_json");
            scanMalformedDetails.finalResponseEmpty = malformedDetailsObj.getLong("final_empty");
            scanMalformedDetails.finalNoResult = malformedDetailsObj.getLong("final_no_result");
            scanMalformedDetails.finalHasActionNoResult = malformedDetailsObj.getLong("final_has_action_no_result");
            scanMalformedDetails.finalHasActionWithResult = malformedDetailsObj.getLong("final_has_action_has_result");
            scanMalformedDetails.finalResponseNotJson = malformedDetailsObj.getLong("final_not_json");

            JSONObject mindReturnCodes = mindStatsObj.getJSONObject("return_codes");
            // Unlike the other sections, these return codes are loaded in bulk by the nested
            // object itself rather than key by key.
            report.mindStats.ˎ.loadCounts(mindReturnCodes);

            JSONObject doormanObj = jsonObject.getJSONObject("doorman");
            // This local copy points to the same object as report.doormanStats, so the three
            // sections below fill the report in place.
            CloudStatsHolder.CloudCounts doormanStats = report.doormanStats;
            doormanStats.queries = doormanObj.getLong("queries");
            doormanStats.timeouts = doormanObj.getLong("timeouts");
            doormanStats.errors = doormanObj.getLong("errors");

            JSONObject doormanReturnObj = doormanObj.getJSONObject("return_codes");
            doormanStats.status200 = doormanReturnObj.getLong("200");
            doormanStats.status400 = doormanReturnObj.getLong("400");
            doormanStats.status401 = doormanReturnObj.getLong("401");
            doormanStats.status403 = doormanReturnObj.getLong("403");
            doormanStats.status429 = doormanReturnObj.getLong("429");
            doormanStats.status5xx = doormanReturnObj.getLong("5xx");
            doormanStats.statusOther = doormanReturnObj.getLong("other");

            JSONObject doormanExceptionsObj = doormanObj.getJSONObject("query_exceptions");
            doormanStats.timeoutExceptions = doormanExceptionsObj.getLong("socket_timeout_exceptions");
            doormanStats.socketExceptions = doormanExceptionsObj.getLong("socket_exceptions");
            doormanStats.endOfFileExceptions = doormanExceptionsObj.getLong("end_of_file_exceptions");
            doormanStats.keyManagementExceptions = doormanExceptionsObj.getLong("key_management_exceptions");
            doormanStats.noSuchAlgorithmExceptions = doormanExceptionsObj.getLong("no_such_algorithm_exceptions");
            doormanStats.certificateExceptions = doormanExceptionsObj.getLong("certificate_exceptions");
            doormanStats.nullPointerExceptions = doormanExceptionsObj.getLong("nullpointer_exceptions");
            doormanStats.otherExceptions = doormanExceptionsObj.getLong("other_exceptions");

            JSONObject idleScanObj = jsonObject.getJSONObject("idle_scan");

            JSONObject intervalHistObj = idleScanObj.getJSONObject("interval_hist");
            // The keys are the literal bucket labels "0", "28", "52", "76", "124" and "172", each
            // copied into the field of the same number.
            report.idleIntervalHist.bucket0 = intervalHistObj.getLong("0");
            report.idleIntervalHist.bucket28 = intervalHistObj.getLong("28");
            report.idleIntervalHist.bucket52 = intervalHistObj.getLong("52");
            report.idleIntervalHist.bucket76 = intervalHistObj.getLong("76");
            report.idleIntervalHist.bucket124 = intervalHistObj.getLong("124");
            report.idleIntervalHist.bucket172 = intervalHistObj.getLong("172");

            JSONObject waitHistObj = idleScanObj.getJSONObject("wait_hist");
            // The keys "0", "1", "2", "4", "8" and "16" fill under1h, under2h, under4h, under8h,
            // under16h and over16h, in that order.
            report.updateIntervalStats.under1h = waitHistObj.getLong("0");
            report.updateIntervalStats.under2h = waitHistObj.getLong("1");
            report.updateIntervalStats.under4h = waitHistObj.getLong("2");
            report.updateIntervalStats.under8h = waitHistObj.getLong("4");
            report.updateIntervalStats.under16h = waitHistObj.getLong("8");
            report.updateIntervalStats.over16h = waitHistObj.getLong("16");
        }
        catch (JSONException jsonE) {
            // The exception message is fetched but not used, and the half-filled report is
            // discarded.
            jsonE.getMessage();
            return null;
        }

        // Reached only after every field above was read, so each counter holds its stored value.
        return report;
    }
}
