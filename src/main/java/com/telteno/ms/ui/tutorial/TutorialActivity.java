/*
 * Gives the first-run flow and the sign-in screen's back handling one static way to open
 * MainActivity.
 */
package com.telteno.ms.ui.tutorial;

import android.app.Activity;
import android.content.Intent;

import com.telteno.ms.ui.MainActivity;

/**
 * The way out of the first-run screens into the app. Callers use only its static step; no screen
 * of its own is started, so it is not a component.
 */
public final class TutorialActivity {

    private TutorialActivity() {
    }

    /** Opens the main screen on top of what the first-run screens left in the task. */
    public static void startMainActivity(Activity activity) {
        Intent main = new Intent(activity, MainActivity.class);
        main.setAction(Intent.ACTION_MAIN);
        // If MainActivity is already in the task, CLEAR_TOP closes the activities above it instead
        // of stacking another copy on top.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(main);
    }
}
