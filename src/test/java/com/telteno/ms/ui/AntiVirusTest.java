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

@RunWith(RobolectricTestRunner.class)
public class AntiVirusTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ScannerService engine;

    @Before
    public void start() {
        AppState.restart();
        engine = (ScannerService) AppState.bindEngine();
        AppState.storeLicence(ServiceState.Trial, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        ProtectionManager.getInstance().startProtection(true, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clearLicence() {
        AppState.clearLicence();
    }

    @Test
    public void theConnectedEngineFollowsTheAppsScanSettings() {
        assertNotNull(ProtectionManager.getInstance().activeFeatureListener);
        // pushed at connection: the install scan is on while the licence grants antivirus
        assertTrue(Settings2.getInstance().getBoolean("ULSETT_a1"));
        ApplicationSettings.getInstance().put(Key.VIRUS_SCAN_UPON_INSTALLATION, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings2.getInstance().getBoolean("ULSETT_a1"));
    }

    @Test
    public void aFoundInfectionIsNotifiedListedAndRemoved() throws Exception {
        File eicar = new File(context.getFilesDir(), "eicar.com");
        try (FileOutputStream out = new FileOutputStream(eicar)) {
            out.write("X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII));
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        engine.queueCheck(eicar.getPath(), false);
        // the scan events: the harmful-items notification, and the main screen on the infection list
        AppState.waitFor(() -> shadowOf(notifications).getNotification(-5) != null);
        Intent main;
        do {
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(main.getComponent().getClassName()));
        assertTrue(main.getBooleanExtra("intent_show_infections", false));

        ActivityController<AntiVirusInfectionListActivity> list = Robolectric.buildActivity(AntiVirusInfectionListActivity.class).setup();
        ListView items = list.get().findViewById(R.id.antivirus_infection_list);
        AppState.waitFor(() -> items.getAdapter().getCount() == 1);
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) list.get().getSupportFragmentManager().findFragmentByTag("dialog.infection.details");
        assertEquals(context.getString(R.string.Quarantined),
                ((TextView) details.requireView().findViewById(R.id.lbl_file_status)).getText().toString());

        AppState.waitFor(() -> ProtectionManager.getInstance().policyManager.infectedCount == 1);
        assertTrue(ApplicationSettings.getInstance().getBoolean(Key.INFECTION_STATUS));

        // removal: the file goes, and its row with it; with no rows left the infection status clears
        details.requireView().findViewById(R.id.btn_confirm).performClick();
        AppState.waitFor(() -> !eicar.exists() && items.getAdapter().getCount() == 0);
        AppState.waitFor(() -> ProtectionManager.getInstance().policyManager.infectedCount == 0
                && !ApplicationSettings.getInstance().getBoolean(Key.INFECTION_STATUS));
    }

    @Test
    public void theAntivirusPagesScanButtonRunsAFullScanToTheFinishedPage() throws Exception {
        AppState.markInstallationChecked();
        ApplicationSettings.getInstance().put(Key.IS_INITIAL_EULA_ACCEPTED, true);
        Intent page = new Intent(context, MainActivity.class).putExtra("pagetype", PageType.ANTI_VIRUS.ordinal());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.fragmentAntiVirusIdleScanBto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof AntiVirusBaseFragmentScanning);
        // without its servers the engine ends the job at the first app; nothing was found
        AppState.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.contentView) instanceof AntiVirusFragmentFinished);
    }

    @Test
    public void anInstalledAppIsScannedAndItsEndShowsTheSafeAppToast() throws Exception {
        File apk = new File(context.getFilesDir(), "game.apk");
        new FileOutputStream(apk).close();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = game.applicationInfo.publicSourceDir = apk.getPath();
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context.getPackageManager()).installPackage(game);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        AppState.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.fsmsd_mshield_install_scan_md_fsmsd_context, "Game"),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
    }

    @Test
    public void theStorageScreenKeepsTheGrantedTree() {
        AppState.markInstallationChecked();
        ActivityController<AntiVirusStoragePermissionActivity> screen = Robolectric.buildActivity(AntiVirusStoragePermissionActivity.class).setup();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog.storage.permission");
        dialog.requireView().findViewById(com.telteno.ms.frontier.sa2.R.id.open).performClick();
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertTrue(screen.get().isFinishing());
    }
}
