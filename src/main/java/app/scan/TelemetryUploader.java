/*
 * Sends a TelemetryReport to a remote service and reports whether it was accepted. submit builds a
 * payload from the report's counters plus device details and the current settings flags. It passes
 * the payload to the instance from ServiceLocator2, waits for the result, and returns true only
 * when that result is 0.
 */
package app.scan;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryUploader {
    /**
     * The context is passed to DeviceInfo.getProduct each time a payload is built.
     */
    private final Context context;

    public TelemetryUploader(Context c) {
        context = c;
    }

    /**
     * Blocks the calling thread for up to four minutes while it waits for the submit result.
     * Returns false on a JSON error, an execution failure, an interruption, a timeout or a missing
     * service. It never changes the report or the stored copy.
     */
    public final boolean submit(TelemetryReport report) {
        try {
            Context context = this.context;
            final JSONObject json = new JSONObject();
            json.put("type", "ul-telemetry-v5");
            json.put("uuid", report.uuid.toString());
            // Unlike TelemetryReport.toJson, this format has no milliseconds, so times are sent to
            // the second in UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("start_time", dateFormat.format(report.startTime));
            // "end_time" is added only when set, because a report from
            // TelemetryReport.loadOrCreate starts with a null endTime.
            if (null != report.endTime) {
                json.put("end_time", dateFormat.format(report.endTime));
            }
            json.put("client_os", DeviceInfo.getClientOs());
            json.put("component", DeviceInfo.getComponent());
            json.put("fs_product", DeviceInfo.getProduct(context));

            final Settings2 settings = Settings2.getInstance();
            JSONObject preferencesObj = new JSONObject();
            // Each setting is sent as 1 or 0, not as a JSON boolean. The privacy flags are nested
            // inside the preferences object.
            preferencesObj.put("allow_mobile_data", settings.getBoolean("ULSETT_a3") ? 1 : 0);
            preferencesObj.put("on_install_scan", settings.getBoolean("ULSETT_a1") ? 1 : 0);

            JSONObject privacyFlagsObj = new JSONObject();
            privacyFlagsObj.put("qos_component_telemetry", settings.getBoolean("ULSETT_a5") ? 1 : 0);
            privacyFlagsObj.put("qos_service_telemetry", settings.getBoolean("ULSETT_a6") ? 1 : 0);
            privacyFlagsObj.put("crash_trace", settings.getBoolean("ULSETT_a7") ? 1 : 0);
            privacyFlagsObj.put("crash_dump", settings.getBoolean("ULSETT_a8") ? 1 : 0);
            privacyFlagsObj.put("metadata", settings.getBoolean("ULSETT_a9") ? 1 : 0);
            privacyFlagsObj.put("application_files", settings.getBoolean("ULSETT_a10") ? 1 : 0);
            privacyFlagsObj.put("data_files", settings.getBoolean("ULSETT_a16") ? 1 : 0);
            privacyFlagsObj.put("3rd_party_hash_lookup", settings.getBoolean("ULSETT_a17") ? 1 : 0);
            privacyFlagsObj.put("3rd_party_cloud_upload", settings.getBoolean("ULSETT_a18") ? 1 : 0);

            preferencesObj.put("privacy_flags", privacyFlagsObj);
            json.put("preferences", preferencesObj);

            json.put("test_call", settings.getBoolean("ULSETT_a4") ? 1 : 0);

            json.put("scanned_files_on_install", report.scannedOnInstall);
            json.put("scanned_files_on_idle", report.scannedOnIdle);
            json.put("scanned_files_on_memcard_insert", report.scannedOnMemcardInsert);
            json.put("scanned_files_on_apicall", report.scannedOnApiCall);
            json.put("scanned_files_on_reboot", report.scannedOnReboot);

            JSONObject infectionsObj = new JSONObject();
            infectionsObj.put("malware", report.malwareCount);
            infectionsObj.put("pua", report.puaCount);
            json.put("infections", infectionsObj);

            // These sections are built the same way as in TelemetryReport.toJson, so the sent
            // counters match the stored ones.
            json.put("scan_verdicts", report.scanVerdicts.toJson());
            json.put("lorsp_frs", report.lorsFrsStats.ˋ());
            json.put("karma_sdk", report.karmaSdkStats.toJson());
            json.put("scanbox", report.scanboxStats.toJson());
            json.put("mind", report.mindStats.ॱ());
            json.put("doorman", report.doormanStats.toJson());

            JSONObject idleScanObj = new JSONObject();
            idleScanObj.put("interval_hist", report.idleIntervalHist.toJson());
            idleScanObj.put("wait_hist", report.updateIntervalStats.toJson());
            json.put("idle_scan", idleScanObj);

            final DownloadManager download;
            // If ServiceLocator2 has no instance, the && short-circuits and submit returns false
            // without sending. Otherwise the result is waited on for at most four minutes, cast to
            // Integer and compared with 0.
            return (download = ServiceLocator2.getInstance()) != null && ((Integer)download.submit(new ServiceLocator2.ResponseData() {
                // The payload is captured by this anonymous object, which is why json is declared
                // final.
                @Override
                public final String getBody() {
                    return "telemetry_ultralight_android";
                }

                @Override
                public final JSONObject getJson() {
                    return json;
                }
            }).get(4L, TimeUnit.MINUTES)) == 0;
        }
        catch (JSONException ex) {}
        catch (ExecutionException ex2) {}
        catch (InterruptedException ex3) {}
        catch (TimeoutException ex4) {}
        // Reached only after one of the caught exceptions. Each one is swallowed, so the caller
        // sees just the false result.
        return false;
    }
}
