/*
 * Drives the first-run screens in a single Robolectric test, one activity at a time: each screen
 * is built from the intent its predecessor started, brought up, and its visible texts printed.
 * Main-looper time is advanced after each step so posted and delayed work runs before the next
 * intent is read. The steps depend on each other's intents, so they must keep this order. The
 * update_server_url property points the activation at a local LicenceServer only while the key is
 * entered, and is cleared again in finally.
 */
package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import local.LicenceServer;

/**
 * Runs the app from its launcher the way a new user goes: the main screen's start check sends the
 * user to the splash, then the EULA (accept), the permission screen (the user grants), the welcome
 * screen (the user has a key), the key's welcome, whose Start opens the code entry; the typed key
 * goes to the licence server stand-in, whose refusal shows. Prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppRun {

    /**
     * Each step reads the next started intent from the previous screen's shadow; if a screen
     * started nothing, open fails on the null intent.
     */
    @Test
    public void start() throws Exception {
        // the installation check stays in force; the run starts behind it, as its own dialog listener does
        AppState.markInstallationChecked();

        // The package manager's launch intent is used so the main activity starts as it would from
        // the launcher; only create() is run, since the start check finishes it there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // the start check finishes it in onCreate, after which Android runs it no further
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        // isFinishing tells whether the start check redirected; the splash is then the next
        // started activity.
        System.out.println("== " + main.getClass().getSimpleName() + (main.isFinishing() ? " (start check: to the splash)" : ""));

        Activity splash = open(shadowOf(main).getNextStartedActivity()).get();
        print(splash);
        // Four seconds of looper time let the splash's timed work run and start the following
        // screen.
        idle(4);

        ActivityController<? extends Activity> eula = open(shadowOf(splash).getNextStartedActivity());
        print(eula.get());
        // Accepting makes the EULA screen start the permission screen for a result, which is read
        // from the shadow on the next step.
        eula.get().findViewById(R.id.eula_activity_accept_button).performClick();
        idle(1);

        Intent permissionRequest = shadowOf(eula.get()).getNextStartedActivityForResult().intent;
        Activity permissions = open(permissionRequest).get();
        print(permissions);
        // Grants every permission the manifest requests, as a user accepting all prompts would.
        String[] wanted = permissions.getPackageManager()
                .getPackageInfo(permissions.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(permissions.getApplication()).grantPermissions(wanted);
        // RESULT_OK is fed back by hand, and the pause/resume cycle lets the EULA screen react to
        // the granted permissions and start the welcome screen.
        shadowOf(eula.get()).receiveResult(permissionRequest, Activity.RESULT_OK, null);
        eula.pause().resume();
        idle(1);

        Activity welcome = open(shadowOf(eula.get()).getNextStartedActivity()).get();
        print(welcome);
        // the user has a subscription key
        welcome.findViewById(R.id.enter_key).performClick();
        // Cast to FragmentActivity because its dialogs are looked up through the support fragment
        // manager below.
        FragmentActivity keyWelcome = (FragmentActivity) open(shadowOf(welcome).getNextStartedActivity()).get();
        print(keyWelcome);

        // try-with-resources closes the server even when a step fails.
        try (LicenceServer licences = new LicenceServer()) {
            // Set before the Start click so the activation started later reads the local server's
            // address.
            System.setProperty("update_server_url", licences.url());
            keyWelcome.findViewById(R.id.welcome_start_button).performClick();
            idle(1);
            // The code-entry dialog is found by its tag; a key in the grouped form is typed before
            // the dialog's texts are printed.
            DialogFragment codeEntry = (DialogFragment) keyWelcome.getSupportFragmentManager().findFragmentByTag("welcome.code_entry");
            ((TextView) codeEntry.requireView().findViewById(R.id.activate_with_code_dialog_code_input)).setText("ABCD-EFGH-JKLM");
            print("code entry", codeEntry.getDialog().getWindow().getDecorView());
            codeEntry.requireView().findViewById(R.id.activate_with_code_dialog_button_positive).performClick();
            idle(1);

            // Confirming the code starts a helper activity for a result; it is opened directly
            // since Robolectric does not run started activities itself.
            Intent activation = shadowOf(keyWelcome).getNextStartedActivityForResult().intent;
            Activity helper = open(activation).get();
            print(helper);
            // Waits until the helper has finished itself, so its result code and the server's
            // recorded queries are final.
            AppState.waitFor(helper::isFinishing);
            System.out.println("   licence server asked: " + licences.queries);
            // The helper's result code is passed back as Android would deliver it; the welcome
            // screen then shows its refusal under the welcome.error_dialog tag.
            shadowOf(keyWelcome).receiveResult(activation, shadowOf(helper).getResultCode(), null);
            idle(1);
            DialogFragment error = (DialogFragment) keyWelcome.getSupportFragmentManager().findFragmentByTag("welcome.error_dialog");
            print("refusal", error.getDialog().getWindow().getDecorView());
        } finally {
            // Cleared even on failure so nothing later in the same JVM reaches a closed server.
            System.clearProperty("update_server_url");
        }
    }

    /**
     * Builds whichever activity the intent names by loading its class from the component name,
     * runs it through setup (create, start, resume, visible) and idles one second so posted work
     * settles; an intent without a component fails here.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(1);
        return controller;
    }

    /**
     * Advances the main looper's clock by the given seconds, running every message due within that
     * span, delayed ones included.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Labels the screen with the activity's class name and quoted title, then prints the texts
     * under its decor view.
     */
    private static void print(Activity activity) {
        print(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"", activity.getWindow().getDecorView());
    }

    /**
     * Prints a == header and then each collected text on its own indented line.
     */
    private static void print(String screen, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + screen);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first, so texts come out in layout order; newlines become spaces to keep each text
        // on one printed line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
