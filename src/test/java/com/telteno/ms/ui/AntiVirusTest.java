/*
 * Drives the antivirus engine end to end on Robolectric against a local scan cloud server. Setup
 * points the Doorman address at that server with the app's own client credentials, restarts app
 * state, binds the engine, stores a trial licence and starts protection, then idles the main
 * looper so the posted startup work runs. The tests check that app settings reach the engine, that
 * a harmful file is notified, listed, removed and counted, that a clean scan ends on the finished
 * page, that a newly installed app is scanned, and that the storage screen keeps a granted folder
 * tree. Teardown clears the property, the server and the licence.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.AppState;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import app.scan.ProtectionManager;
import app.scan.ScannerService;
import app.scan.Settings2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import local.ScanCloudServer;

@RunWith(RobolectricTestRunner.class)
public class AntiVirusTest {
    /**
     * The application context, shared by file writes, notifications, the package manager and
     * broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The standard antivirus test string, which scanners report as harmful without any real
     * malware; it is written as US-ASCII.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * Bound in start and used to queue single-file checks directly.
     */
    private ScannerService engine;
    private ScanCloudServer cloud;

    @Before
    public void start() throws Exception {
        // the engine signs in with its cloud, which judges the installed apps of a full scan
        String[] credentials = context.getResources().getStringArray(R.array.doorman_client_credentials);
        // The server is given the first two entries of the app's credential array, so the engine's
        // sign-in matches what the server accepts.
        cloud = new ScanCloudServer(credentials[0], credentials[1]);
        // A system property that carries the Doorman address; it is cleared again in teardown so
        // it does not outlive the test.
        System.setProperty("doorman_url", cloud.doormanUrl());
        AppState.restart();
        engine = (ScannerService) AppState.bindEngine();
        // Expiry 30 days from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which exceeds the int
        // range, so the 30L literal keeps the arithmetic in long.
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        ProtectionManager.getInstance().startProtection(true, false);
        // Runs the work posted while protection starts, before any test body runs.
        shadowOf(Looper.getMainLooper()).idle();
        AppState.useUnmeteredNetwork();
    }

    @After
    public void clearLicence() {
        // Clearing the property keeps later tests from reaching a server that is already closed.
        System.clearProperty("doorman_url");
        cloud.close();
        AppState.clearLicence();
    }

    /**
     * Creates any missing parent folders, writes the text as ASCII bytes and returns the same file
     * so callers can keep it.
     */
    private static File write(File file, String text) throws java.io.IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    /** The main screen on the antivirus page, whose scan button is pressed. */
    private ActivityController<MainActivity> scanFromThePage() {
        // Marking installation checked and the EULA accepted lets MainActivity open the requested
        // page instead of an onboarding screen.
        AppState.markInstallationChecked();
        ApplicationSettings.getInstance().put(Key.IS_INITIAL_EULA_ACCEPTED, true);
        // The page is chosen by the ordinal of its PageType, passed in the "pagetype" extra.
        Intent page = new Intent(context, MainActivity.class).putExtra("pagetype", PageType.ANTI_VIRUS.ordinal());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, page).setup();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.fragmentAntiVirusIdleScanBto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the calling test right away if pressing the button did not switch the page to the
        // scanning view.
        assertTrue(shown(main.get()) instanceof AntiVirusBaseFragmentScanning);
        return main;
    }

    private static Object shown(MainActivity main) {
        // The fragment currently shown in the content container, which the tests compare by type.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    /** The next activity of the given class that the starter started. */
    private static Intent nextStarted(android.content.ContextWrapper starter, Class<?> type) {
        Intent next;
        // Started intents are drained in order, and any whose component is another class is
        // discarded, until one of the requested class turns up.
        do {
            next = shadowOf(starter).getNextStartedActivity();
        } while (!type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    @Test
    public void theConnectedEngineFollowsTheAppsScanSettings() {
        // A non-null listener shows that the engine is connected to protection.
        assertNotNull(ProtectionManager.getInstance().activeFeatureListener);
        // pushed at connection: the install scan is on while the licence grants antivirus
        assertTrue(Settings2.getInstance().getBoolean("ULSETT_a1"));
        // Turning off the install scan in app settings is pushed to the engine once the looper
        // runs.
        ApplicationSettings.getInstance().put(Key.VIRUS_SCAN_UPON_INSTALLATION, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings2.getInstance().getBoolean("ULSETT_a1"));
    }

    @Test
    public void aCheckedFileFoundHarmfulIsNotifiedAndTheMainScreenAskedForTheInfectionList() throws Exception {
        File eicar = write(new File(context.getFilesDir(), "eicar.com"), EICAR);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Queues a single check of the planted file.
        engine.queueCheck(eicar.getPath(), false);
        // Waits until the notification with id -5 has been posted.
        AppState.waitFor(() -> shadowOf(notifications).getNotification(-5) != null);
        // The main screen is started from the application context rather than from an activity,
        // with the flag asking it to show infections.
        assertTrue(nextStarted(RuntimeEnvironment.getApplication(), MainActivity.class).getBooleanExtra("intent_show_infections", false));
    }

    @Test
    public void theAntivirusPagesScanOfAHarmfulFileEndsOnTheInfectionListWhereItIsRemovedAndCounted() throws Exception {
        // The scan covers the Download folder, which holds one harmful and one clean file, so
        // exactly one infection is expected.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        File eicar = write(new File(downloads, "eicar.com"), EICAR);
        write(new File(downloads, "notes.txt"), "notes");
        ActivityController<MainActivity> main = scanFromThePage();
        // the scan's end: the page leaves the scanning view, no scan counts as started any more,
        // and the main screen is asked for the infection list, which its page opens
        AppState.waitFor(() -> shown(main.get()) instanceof AntiVirusFragmentIdle);
        // Once the scan has ended, the scan-started flag must be false.
        assertFalse(ApplicationSettings.getInstance().getBoolean(Key.SCAN_STARTED));
        // Android pauses an activity before it hands it a new intent
        main.pause().newIntent(nextStarted(RuntimeEnvironment.getApplication(), MainActivity.class)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = nextStarted(main.get(), AntiVirusInfectionListActivity.class);

        ActivityController<AntiVirusInfectionListActivity> list = Robolectric.buildActivity(AntiVirusInfectionListActivity.class, opened).setup();
        ListView items = list.get().findViewById(R.id.antivirus_infection_list);
        // The list loads asynchronously, so the test waits for its single row; column 2 of the
        // row's cursor holds the file path.
        AppState.waitFor(() -> items.getAdapter().getCount() == 1);
        assertEquals(eicar.getPath(), ((android.database.Cursor) items.getAdapter().getItem(0)).getString(2));
        // Tapping the row opens the details dialog, found by its tag.
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) list.get().getSupportFragmentManager().findFragmentByTag("dialog.infection.details");
        // The file was quarantined by the scan, and the infection status flag stays set while a
        // row remains.
        assertEquals(context.getString(R.string.Quarantined),
                ((TextView) details.requireView().findViewById(R.id.lbl_file_status)).getText().toString());
        assertTrue(ApplicationSettings.getInstance().getBoolean(Key.INFECTION_STATUS));

        // removal: the file goes, and its row with it; with no rows left the infection status clears
        details.requireView().findViewById(R.id.btn_confirm).performClick();
        // Confirming removes the file and its row; both conditions are awaited together.
        AppState.waitFor(() -> !eicar.exists() && items.getAdapter().getCount() == 0);
        // With no rows left, the infected count drops to 0 and the status flag clears.
        AppState.waitFor(() -> ProtectionManager.getInstance().policyManager.infectedCount == 0
                && !ApplicationSettings.getInstance().getBoolean(Key.INFECTION_STATUS));

        // the statistics count the removal
        UiHelper.openProtectionStatistics();
        ProtectionStatisticsActivity statistics = Robolectric.buildActivity(ProtectionStatisticsActivity.class,
                nextStarted(RuntimeEnvironment.getApplication(), ProtectionStatisticsActivity.class)).setup().get();
        // The single removal shows as "1 threats removed"; the text helper is borrowed from
        // SettingsActivityTest.
        AppState.waitFor(() -> SettingsActivityTest.text(statistics, R.id.antivirus_label_text).equals("1 threats removed"));
    }

    @Test
    public void theAntivirusPagesScanThatFindsNothingEndsOnTheFinishedPage() throws Exception {
        // This test plants no files, and the scan is expected to end on the finished page.
        MainActivity main = scanFromThePage().get();
        AppState.waitFor(() -> shown(main) instanceof AntiVirusFragmentFinished);
    }

    @Test
    public void anInstalledAppIsScannedAndItsEndShowsTheSafeAppToast() throws Exception {
        File apk = new File(context.getFilesDir(), "game.apk");
        // An empty file is enough to give the app a source path to scan.
        new FileOutputStream(apk).close();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = game.applicationInfo.publicSourceDir = apk.getPath();
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context.getPackageManager()).installPackage(game);
        // The package-added broadcast for this package triggers the install scan, whose end shows
        // a toast naming the app's label.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        AppState.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.fsmsd_mshield_install_scan_md_fsmsd_context, "Game"),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
    }

    @Test
    public void theStorageScreenKeepsTheGrantedTree() {
        AppState.markInstallationChecked();
        // The storage screen opens a dialog tagged "dialog.storage.permission", whose open button
        // launches the folder-tree picker for a result.
        ActivityController<AntiVirusStoragePermissionActivity> screen = Robolectric.buildActivity(AntiVirusStoragePermissionActivity.class).setup();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog.storage.permission");
        dialog.requireView().findViewById(com.telteno.ms.frontier.sa2.R.id.open).performClick();
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // The result grants read and write on the tree; the screen persists that grant, sets
        // RESULT_OK and finishes.
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The first persisted permission is exactly the returned tree.
        assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
    }
}
