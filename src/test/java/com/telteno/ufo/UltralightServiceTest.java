package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.telteno.ms.AppState;

import app.scan.AuthorityUris;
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

@RunWith(RobolectricTestRunner.class)
public class UltralightServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UltralightService service;
    private ScannerService engine;

    @Before
    public void bind() {
        AppState.restart();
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
        long job = engine.queueCheck(eicar.getPath(), false);
        int infections = 0;
        for (int i = 0; i < 100 && infections == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            try (Cursor cursor = context.getContentResolver().query(AuthorityUris.getInfectionUri(context), null, null, null, null)) {
                infections = cursor.getCount();
            }
        }
        assertTrue(job > 0 && infections > 0);
        return job;
    }

    @Test
    public void anEicarTestFileIsFoundInfectedWhileTheScanningNotificationShows() throws Exception {
        checkEicarFile();
        // the scanning notification showed while the job ran
        assertEquals(342424, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void anEngineSettingChangesTheNextScan() throws Exception {
        // the setting that keeps the scanning notification away
        engine.setSetting("ULSETT_z33", true);
        checkEicarFile();
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void withTelemetryOnTheVerdictIsCountedAndKept() throws Exception {
        engine.setSetting("ULSETT_a5", true);
        checkEicarFile();
        JSONObject kept = new JSONObject(Settings2.getInstance().getString("ULSETT_z28"));
        assertEquals(1, kept.getJSONObject("infections").getLong("malware"));
        assertEquals(1, kept.getLong("scanned_files_on_apicall"));
    }
}
