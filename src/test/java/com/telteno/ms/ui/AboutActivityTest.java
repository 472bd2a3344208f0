/*
 * Covers the about screen's hidden debug entry and the log files it shares. One test logs a
 * failure, taps the version label until the debug entry appears, and checks that tapping that
 * entry starts a chooser around a multi-file send whose first stream is the first log file,
 * exposed through the app's file provider. The other test writes a log, rotates the files and
 * checks that the first file has moved to the second name.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.telteno.ms.AppState;
import com.telteno.ms.R;

import app.scan.PendingRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void start() {
        // Only the screens are reset here, not the full app state.
        AppState.restartScreens();
    }

    @Test
    public void sevenTapsOnTheVersionOpenTheDebugPanelWhichSharesTheLog() {
        // the app logs a failure
        PendingRequest.log("E", "UiHelper", "failed");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("Version "));
        View version = about.findViewById(R.id.about_version);
        // Six taps leave the debug entry hidden; the seventh, below, reveals it.
        for (int tap = 0; tap < 6; tap++) {
            version.performClick();
        }
        assertEquals(View.GONE, about.findViewById(R.id.about_debug).getVisibility());
        version.performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_debug).getVisibility());

        about.findViewById(R.id.about_debug).performClick();
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> logs = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log is shared as a content URI under the file provider authority and its logs path,
        // not as a raw file path.
        assertEquals("content://com.telteno.ms.frontier.sa2.fileprovider/logs/fsdump.1.dat", logs.get(0).toString());
    }

    @Test
    public void aRotatedLogMovesToTheSecondFile() throws Exception {
        PendingRequest.log("E", "UiHelper", "first");
        File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsdump.1.dat");
        assertTrue(first.exists());
        // Rotation renames fsdump.1.dat to fsdump.2.dat, so the first name no longer exists.
        PendingRequest.rotateFiles();
        assertTrue(!first.exists() && new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsdump.2.dat").exists());
    }
}
