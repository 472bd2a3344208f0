package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app from its launcher the way a new user goes: splash, EULA (accept), the permission
 * screen (the user grants), the welcome screen (the user has a key), the key's welcome; prints each
 * screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppRun {

    @Test
    public void start() throws Exception {
        // the installation check stays in force; the run starts behind it, as its own dialog listener does
        AppState.markInstallationChecked();

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(splash);
        idle(4);

        ActivityController<? extends Activity> eula = open(shadowOf(splash).getNextStartedActivity());
        print(eula.get());
        eula.get().findViewById(R.id.eula_activity_accept_button).performClick();
        idle(1);

        Intent permissionRequest = shadowOf(eula.get()).getNextStartedActivityForResult().intent;
        Activity permissions = open(permissionRequest).get();
        print(permissions);
        String[] wanted = permissions.getPackageManager()
                .getPackageInfo(permissions.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(permissions.getApplication()).grantPermissions(wanted);
        shadowOf(eula.get()).receiveResult(permissionRequest, Activity.RESULT_OK, null);
        eula.pause().resume();
        idle(1);

        Activity welcome = open(shadowOf(eula.get()).getNextStartedActivity()).get();
        print(welcome);
        // the user has a subscription key
        welcome.findViewById(R.id.enter_key).performClick();
        print(open(shadowOf(welcome).getNextStartedActivity()).get());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(1);
        return controller;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
