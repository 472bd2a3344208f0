/*
 * Robolectric tests that run the scanning engine against a local ScanCloudServer, then check the
 * app's content-provider rows and the requests the server recorded. They cover cloud verdicts, the
 * verdict cache, a refused sign-in, expired sessions, scanbox uploads, sample metadata uploads and
 * telemetry. Most tests first call start, which builds the server and points the doorman_url
 * system property at it. It then restarts app state, binds the engine, stores a trial licence and
 * starts protection. After each test, stop clears the property, closes the server and drops the
 * licence. Outcomes are polled with AppState.waitFor rather than asserted at once, because results
 * appear only after the queued engine work finishes.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import local.ScanCloudServer;

@RunWith(RobolectricTestRunner.class)
public class ScanCloudTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call start, which is why stop checks it before closing.
     */
    private ScanCloudServer cloud;
    private ScannerService engine;

    /** Starts protection with the engine pointed at the stand-in cloud, on an unmetered network. */
    private void start(String username) throws Exception {
        // Index 0 of the resource array is used as the client name and index 1 as the second
        // server argument. A non-null username builds the server around a name other than the
        // resource one, and the refused-sign-in test depends on that.
        String[] credentials = context.getResources().getStringArray(R.array.doorman_client_credentials);
        cloud = new ScanCloudServer(username == null ? credentials[0] : username, credentials[1]);
        // The property is set before the restart and engine binding below, so anything that reads
        // it while starting sees this server's URL.
        System.setProperty("doorman_url", cloud.doormanUrl());
        AppState.restart();
        engine = (ScannerService) AppState.bindEngine();
        // Thirty days in milliseconds is 30 * 24 * 3600 * 1000 = 2,592,000,000. That is beyond the
        // int maximum of 2,147,483,647, so the 30L literal keeps the product in long arithmetic.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        ProtectionManager.getInstance().startProtection(true, false);
        // Runs the main-looper work that startProtection posted before the network is switched to
        // unmetered.
        shadowOf(Looper.getMainLooper()).idle();
        AppState.useUnmeteredNetwork();
    }

    @After
    public void stop() {
        // Cleared so that no later test picks up this test's server URL.
        System.clearProperty("doorman_url");
        if (cloud != null) {
            cloud.close();
        }
        AppState.clearLicence();
    }

    /**
     * Counts the provider rows that match; a null selection counts every row, and values bind to
     * the ? placeholders in order. The cursor is closed by try-with-resources.
     */
    private int rows(android.net.Uri uri, String selection, String... values) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, values, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Hashes the installed APK's bytes and lowercases the hex, so it matches the lowercased sha1
     * values that the assertions compare it with.
     */
    private String ownApkSha1() throws java.io.IOException {
        return HashUtil.sha1(java.nio.file.Files.readAllBytes(new File(context.getPackageResourcePath()).toPath())).toLowerCase();
    }

    @Test
    public void theCloudsVerdictJudgesAnAppAndIsCached() throws Exception {
        start(null);
        String sha1 = ownApkSha1();
        // The second argument comes back as the cache entry's version below, and 3600 is the
        // verdict's time to live.
        cloud.putVerdict(sha1, 95, 3600, "Trojan:Android/Test.A");
        engine.queueRefresh();
        // One infection row means the refresh has applied the cloud verdict to this app.
        AppState.waitFor(() -> rows(AuthorityUris.getInfectionUri(context), null) == 1);
        try (Cursor infection = context.getContentResolver().query(AuthorityUris.getInfectionUri(context), null, null, null, null)) {
            infection.moveToFirst();
            // Column c4 of the infection row holds the detection name from the verdict.
            assertEquals("Trojan:Android/Test.A", infection.getString(infection.getColumnIndex("c4")));
        }
        // the verdict is kept for its time to live
        CacheDatabase cache = CacheDatabase.getInstance(context);
        // The database is opened before get reads the cached entry for this hash.
        cache.openDatabase();
        assertEquals(95, cache.get(sha1).version);
    }

    @Test
    public void aCachedVerdictSparesTheLookupWhileTheCacheIsOn() throws Exception {
        start(null);
        cloud.putVerdict(ownApkSha1(), 95, 3600, "Trojan:Android/Test.A");
        // With ULSETT_z2 on, the second refresh must be answered without the server. So two
        // content rows with c2 = 2 appear while lookups() stays at 1.
        engine.setSetting("ULSETT_z2", true);
        engine.queueRefresh();
        AppState.waitFor(() -> rows(AuthorityUris.getInfectionUri(context), null) == 1);
        engine.queueRefresh();
        // Waits for both refresh jobs, not just the second, before the lookup count is checked.
        AppState.waitFor(() -> rows(AuthorityUris.getContentUri(context), "c2 = ?", "2") == 2);
        assertEquals(1, cloud.lookups());
    }

    @Test
    public void anOfflineScansShortWaitStaysWithItsOwnRetries() {
        // an offline attempt shortens its own next wait, and no other scan's
        new RetryBackoff().recordDelay(100);
        // The 100 recorded on one RetryBackoff instance does not reach a new instance, whose first
        // delay is still 5000. So the shortened wait belongs to the instance that recorded it.
        assertEquals(5000, new RetryBackoff().delays[0]);
    }

    @Test
    public void aNewAppIsLinkedToItsOwnInfectionOnly() {
        SqliteScanStore store = SqliteScanStore.getInstance(context);
        // App A is saved before the infection exists, and app B after it. Both orders are checked
        // against the same infection for b.apk.
        store.saveApp("com.example.a", "/data/app/a.apk", "A", 1, false, true, false, false);
        com.telteno.ufo.Infection found = new com.telteno.ufo.Infection("/data/app/b.apk", "com.example.b", true);
        found.name = "Trojan:Android/Test.A";
        found.type = 1;
        store.upsertInfection(found, 1);
        store.saveApp("com.example.b", "/data/app/b.apk", "B", 1, false, true, false, false);
        try (Cursor apps = context.getContentResolver().query(AuthorityUris.getPackageUri(context), null, "cad1 = ?", new String[] {"com.example.a"}, null)) {
            apps.moveToFirst();
            // cad4 is the link column; A's stays null and only one package row, B's, has it set.
            assertTrue(apps.isNull(apps.getColumnIndex("cad4")));
        }
        assertEquals(1, rows(AuthorityUris.getPackageUri(context), "cad4 IS NOT NULL"));
    }

    @Test
    public void aRefusedSignInEndsTheJobAsExpiredWithoutALookup() throws Exception {
        start("another-client");
        // The returned job id is what the row query below selects on.
        long job = engine.queueRefresh();
        // The job's row must end with c5 = 102, and the server must never have been asked for a
        // verdict.
        AppState.waitFor(() -> rows(AuthorityUris.getContentUri(context), "_id = ? AND c5 = ?", String.valueOf(job), "102") == 1);
        assertEquals(0, cloud.lookups());
    }

    @Test
    public void anAppTheLookupDoesNotKnowIsSentToTheScanboxWhoseVerdictCounts() throws Exception {
        start(null);
        String sha1 = ownApkSha1();
        // Only a scanbox verdict is registered, with no putVerdict, so the ordinary lookup has
        // nothing for this hash.
        cloud.putScanboxVerdict(sha1, "grayware", "Application:Android/Test.B");
        // uploads to the scanbox are allowed
        engine.setSetting("ULSETT_z1", true);
        engine.queueRefresh();
        AppState.waitFor(() -> rows(AuthorityUris.getInfectionUri(context), null) == 1);
        // The first scanbox request carries the app's own hash and package name.
        assertEquals(sha1, cloud.scanned().get(0).getString("sha1").toLowerCase());
        assertEquals("com.telteno.ms", cloud.scanned().get(0).getString("package_name"));
        try (Cursor infection = context.getContentResolver().query(AuthorityUris.getInfectionUri(context), null, null, null, null)) {
            infection.moveToFirst();
            // a PUA
            assertEquals(2, infection.getInt(infection.getColumnIndex("c5")));
            assertEquals("Application:Android/Test.B", infection.getString(infection.getColumnIndex("c4")));
        }
    }

    @Test
    public void theMetadataOfAFoundSampleIsUploaded() throws Exception {
        start(null);
        // a copy of this app whose signature block is binary, as every certificate is
        byte[] signature = {0x30, (byte) 0x82, 0x01, (byte) 0xff, 0x00, (byte) 0xc3, 0x28};
        File apk = new File(context.getCacheDir(), "signed.apk");
        // Each entry is rewritten as a new ZipEntry holding only its name. Reusing the source
        // entry would carry over its compressed size, which can differ from what ZipOutputStream
        // produces.
        try (java.util.zip.ZipFile own = new java.util.zip.ZipFile(context.getPackageResourcePath());
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk))) {
            for (java.util.zip.ZipEntry entry : java.util.Collections.list(own.entries())) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                out.write(own.getInputStream(entry).readAllBytes());
            }
            // The signature entry goes in after every copied entry.
            out.putNextEntry(new java.util.zip.ZipEntry("META-INF/CERT.RSA"));
            out.write(signature);
        }
        android.content.pm.PackageInfo copy = new android.content.pm.PackageInfo();
        copy.packageName = "com.example.copy";
        copy.applicationInfo = new android.content.pm.ApplicationInfo();
        copy.applicationInfo.packageName = copy.packageName;
        // Both source paths point at the rebuilt file, so scanning the registered package reads
        // that copy.
        copy.applicationInfo.sourceDir = copy.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(copy);
        // The hash is of the rebuilt copy, which differs from the installed APK, so the verdict
        // below applies only to the copy.
        String sha1 = HashUtil.sha1(java.nio.file.Files.readAllBytes(apk.toPath())).toLowerCase();
        cloud.putVerdict(sha1, 95, 3600, "Trojan:Android/Test.A");
        // the engine may send its service data
        engine.setSetting("ULSETT_a6", true);
        engine.queueRefresh();
        // Waits for exactly one upload of type android_ultralight_sample.
        AppState.waitFor(() -> cloud.uploads("android_ultralight_sample").size() == 1);
        org.json.JSONObject sample = cloud.uploads("android_ultralight_sample").get(0).getJSONArray("files").getJSONObject(0);
        assertEquals(sha1, sample.getString("sha1").toLowerCase());
        assertEquals("Trojan:Android/Test.A", sample.getJSONArray("detections").getJSONObject(0).getString("name"));
        assertEquals("com.example.copy", sample.getJSONObject("apk").getString("mf.packagename"));
        // The signature bytes must survive the upload unchanged, sent as Base64 without line
        // wrapping.
        assertTrue(java.util.Arrays.equals(signature,
                android.util.Base64.decode(sample.getJSONObject("android_files").getString("signature"), android.util.Base64.NO_WRAP)));
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheLookupSentAgain() throws Exception {
        start(null);
        cloud.putVerdict(ownApkSha1(), 95, 3600, "Trojan:Android/Test.A");
        engine.queueRefresh();
        AppState.waitFor(() -> rows(AuthorityUris.getContentUri(context), "c2 = ?", "2") == 1);
        // Sessions are expired between the two refreshes, so the second job's first lookup meets
        // an expired session.
        cloud.expireSessions();
        engine.queueRefresh();
        AppState.waitFor(() -> rows(AuthorityUris.getContentUri(context), "c2 = ?", "2") == 2);
        // the refused lookup is not counted; the one after the new sign-in is
        assertEquals(2, cloud.lookups());
        // No content row may end with a nonzero c5, so both jobs finish without an error status.
        assertEquals(0, rows(AuthorityUris.getContentUri(context), "c5 != ?", "0"));
    }

    @Test
    public void theEnginesStartSendsTheTelemetryAndCountsAnew() throws Exception {
        start(null);
        cloud.putVerdict(ownApkSha1(), 95, 3600, "Trojan:Android/Test.A");
        engine.setSetting("ULSETT_a5", true);
        engine.queueRefresh();
        AppState.waitFor(() -> rows(AuthorityUris.getContentUri(context), "c2 = ?", "2") == 1);
        // the engine is started as VirusScanManager starts it
        AppState.engineService.onStartCommand(new android.content.Intent(context, com.telteno.ufo.UltralightService.class), 0, 2);
        AppState.waitFor(() -> cloud.uploads("telemetry_ultralight_android").size() == 1);
        org.json.JSONObject telemetry = cloud.uploads("telemetry_ultralight_android").get(0);
        assertEquals("ul-telemetry-v5", telemetry.getString("type"));
        // The infection found by the earlier refresh is counted as one malware.
        assertEquals(1, telemetry.getJSONObject("infections").getInt("malware"));
        // the one sign-in, counted once
        assertEquals(1, telemetry.getJSONObject("doorman").getInt("queries"));
        // Once sent, the stored counters in ULSETT_z28 go back to zero; the wait is needed because
        // this happens after the upload.
        AppState.waitFor(() -> Settings2.getInstance().getString("ULSETT_z28").contains("\"malware\": 0"));
    }
}
