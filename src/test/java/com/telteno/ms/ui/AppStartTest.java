/*
 * Follows the app's start path on Robolectric. In the first test the launcher intent sends a new
 * user from MainActivity to the splash screen, which, once the clock has moved forward, opens the
 * EULA. In the second, an unreadable settings database of an older version is planted, so that
 * init fails on the next start; the splash then shows a fatal error dialog whose button finishes
 * it without starting any other screen.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.telteno.ms.AppState;
import com.telteno.ms.engine.MobileSecurityApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherSendsANewUserToTheSplashWhichWaitsForTimerAndInitThenOpensEula() {
        AppState.restart();
        AppState.markInstallationChecked();
        Context context = RuntimeEnvironment.getApplication();
        // The same intent a launcher would use to start the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // an activity that finishes in onCreate goes no further, as on Android
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        Intent startup = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), startup.getComponent().getClassName());
        assertTrue(main.isFinishing());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, startup).setup().get();
        // Moves the looper clock 4 seconds forward, running the splash's delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void initErrorShowsItsDialogWhoseButtonFinishesTheApp() {
        // a settings database of an older version that can't be read makes the next start's init fail
        SQLiteDatabase legacy = RuntimeEnvironment.getApplication().openOrCreateDatabase("FsmsSettings.db", Context.MODE_PRIVATE, null);
        // A settings table with a single name column at version 1 gives the init a database it
        // cannot read.
        legacy.execSQL("CREATE TABLE settings (name TEXT)");
        legacy.setVersion(1);
        legacy.close();
        AppState.restart();
        AppState.markInstallationChecked();
        // Running onCreate again repeats init against the planted database, which leaves the app
        // uninitialized.
        MobileSecurityApplication.getInstance().onCreate();
        assertTrue(!MobileSecurityApplication.getInstance().isInitialized());

        // Built without an intent, because this splash only has to show the init error.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        DialogFragment error = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("FatalInitError");
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        // Nothing is started after the error; the splash only finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
