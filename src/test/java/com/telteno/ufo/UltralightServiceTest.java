/*
 * Robolectric tests that drive the UltralightService scan engine through the ScannerService that
 * its onBind returns, giving it EICAR test files and checking what it reports. Results come back
 * two ways: rows the engine writes under the content URIs from AuthorityUris, and calls on a
 * registered ScanResultListener. Neither is in place when the queue call returns, so each test
 * waits with AppState.waitFor before it asserts. Each test starts from AppState.restart, a newly
 * created service and credentials set on the engine, and a setting changed with setSetting applies
 * to the jobs queued after it.
 */
package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.telteno.ms.AppState;

import app.scan.AuthorityUris;
import app.scan.ScanResultListener;
import app.scan.ScannerService;
import app.scan.Settings2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UltralightServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UltralightService service;
    /**
     * The binder from onBind, cast to ScannerService; all jobs, settings and listeners go through
     * it, while the service object is kept only for the shadow's notification checks.
     */
    private ScannerService engine;

    @Before
    public void bind() {
        AppState.restart();
        // Only onCreate runs; onStartCommand is never called, so the engine is reached only
        // through the bound interface.
        service = Robolectric.buildService(UltralightService.class).create().get();
        engine = (ScannerService) service.onBind(new Intent(context, UltralightService.class));
        // the client hands the engine its credentials first, as VirusScanManager does
        engine.setCredentials("device", "pin");
    }

    /** Checks the EICAR test file and waits until the engine has recorded its verdict. */
    private long checkEicarFile() throws Exception {
        File eicar = new File(context.getFilesDir(), "eicar.com");
        try (FileOutputStream out = new FileOutputStream(eicar)) {
            out.write("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        }
        // queueCheck gives back only a job id, which is checked to be positive after the wait.
        long job = engine.queueCheck(eicar.getPath(), false);
        // Polls the infection URI until at least one row exists, since that row is the only sign
        // here that the verdict was recorded.
        AppState.waitFor(() -> {
            try (Cursor cursor = context.getContentResolver().query(AuthorityUris.getInfectionUri(context), null, null, null, null)) {
                return cursor.getCount() > 0;
            }
        });
        assertTrue(job > 0);
        return job;
    }

    @Test
    public void anEicarTestFileIsFoundInfectedWhileTheScanningNotificationShows() throws Exception {
        checkEicarFile();
        // the scanning notification showed while the job ran
        assertEquals(342424, shadowOf(service).getLastForegroundNotificationId());
    }

    /** Hears the engine's events as the app's listener does. */
    static final class Events extends ScanResultListener.Adapter {
        /**
         * A CopyOnWriteArrayList, because the listener's calls and the polling in await need not
         * run on the same thread.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * Each callback adds one short string, and the tests compare the whole list through
         * toString, so a change of format here changes every expected list below.
         */
        @Override public void onScanStateChanged(int state, long jobId) { heard.add("started " + state); }
        @Override public void onScanEvent(int event, int result, long jobId) { heard.add("completed " + event); }
        @Override public void onInfectionFound(Infection infection, long jobId) { heard.add("infection"); }
        @Override public void onScanProgress(int count, long jobId) { heard.add("enumerated " + count); }
        /**
         * Keeps only the file name, so the expected text does not depend on where storage lives on
         * the test device.
         */
        @Override public void onFileScanFinished(String path, int resultCode, long jobId) { heard.add(new File(path).getName() + " " + resultCode); }
        @Override public void onFileScanStarted(String path, long jobId) { heard.add("scanning " + new File(path).getName()); }
        @Override public void onScanError(String path, int errorCode, long jobId) { heard.add("error " + errorCode); }

        void await(String event) throws InterruptedException {
            // The tests wait for the "completed" entry, taking it as the last event of a job.
            AppState.waitFor(() -> heard.contains(event));
        }
    }

    @Test
    public void theStorageScanWalksTheVolumesAndReportsEachFile() throws Exception {
        // Puts the file in external storage's Download folder, so only the storage walk started by
        // queueSync can find it.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "eicar.com"))) {
            out.write("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        }
        Events events = new Events();
        engine.registerStatusListener(events);
        // queueSync shows up as state 4 in both the start and the completion events; the expected
        // list has one file enumerated, then its start, its infection and result code 2, in that
        // order.
        engine.queueSync(false);
        events.await("completed 4");
        assertEquals("[started 4, enumerated 1, scanning eicar.com, infection, eicar.com 2, completed 4]", events.heard.toString());
    }

    @Test
    public void withoutItsServersTheFullScanStopsAtTheFirstFileTheyMustJudge() throws Exception {
        Events events = new Events();
        engine.registerStatusListener(events);
        // the antivirus page's scan button: installed apps, then storage
        engine.startScan();
        // startScan shows up as state 5 in the events, and only one file is scanned before the
        // error entry.
        events.await("completed 5");
        // the app's own package is the first; the sign-in fails, so the job ends with 104
        assertEquals("[started 5, enumerated 1, scanning resources.ap_, error 104, completed 5]", events.heard.toString());
    }

    @Test
    public void theInstalledAppsJobRefreshesTheAppRowsAndRecordsTheJob() throws Exception {
        // the setting that keeps the installed apps' rows
        engine.setSetting("ULSETT_a13", true);
        Events events = new Events();
        engine.registerStatusListener(events);
        // The returned id is the value the scans table's _id column must hold below.
        long job = engine.queueRefresh();
        events.await("completed 3");
        try (Cursor apps = context.getContentResolver().query(AuthorityUris.getPackageUri(context), null, null, null, null)) {
            // moveToFirst proves only that there is at least one package row; the checks read
            // whichever row comes first.
            assertTrue(apps.moveToFirst());
            assertEquals("com.telteno.ms", apps.getString(apps.getColumnIndex("cad1")));
            assertEquals("Security", apps.getString(apps.getColumnIndex("cad3")));
        }
        // the job's row: its type, and the 104 it ended with (its servers are out of reach)
        try (Cursor scans = context.getContentResolver().query(AuthorityUris.getContentUri(context), null, null, null, null)) {
            assertTrue(scans.moveToFirst());
            assertEquals(job, scans.getLong(scans.getColumnIndex("_id")));
            assertEquals(3, scans.getInt(scans.getColumnIndex("c1")));
            assertEquals(104, scans.getInt(scans.getColumnIndex("c5")));
        }
    }

    @Test
    public void anEngineSettingChangesTheNextScan() throws Exception {
        // the setting that keeps the scanning notification away
        engine.setSetting("ULSETT_z33", true);
        checkEicarFile();
        // With ULSETT_z33 set, the check must never put the service in the foreground, so the
        // shadow still gives 0, its value when no foreground notification was shown.
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void withTelemetryOnTheVerdictIsCountedAndKept() throws Exception {
        engine.setSetting("ULSETT_a5", true);
        checkEicarFile();
        // The counts are stored as JSON text under ULSETT_z28 in Settings2, so they are parsed
        // before they are read.
        JSONObject kept = new JSONObject(Settings2.getInstance().getString("ULSETT_z28"));
        // One queueCheck of one infected file makes both counts 1.
        assertEquals(1, kept.getJSONObject("infections").getLong("malware"));
        assertEquals(1, kept.getLong("scanned_files_on_apicall"));
    }
}
