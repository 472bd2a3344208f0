/*
 * Checks how AppControlDatabase gives a policy to each package it is told about. The
 * BLOCK_NEW_APPS setting in force when a package is added decides whether it is blocked. The
 * package the device resolves as its home screen stays allowed even while that setting is on. The
 * app's own package is judged by the activity passed with it.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.telteno.ms.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPoliciesTest {

    @Test
    public void aNewAppIsBlockedWhileTheSettingSaysSoButNeverTheLauncher() {
        AppState.restart();
        Context context = RuntimeEnvironment.getApplication();
        // the device's home screen
        ResolveInfo home = new ResolveInfo();
        // getPolicy can only know the launcher if the package manager resolves the
        // ACTION_MAIN/CATEGORY_HOME intent to it, so this ResolveInfo is registered before any
        // package is added.
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // the rules the app keeps (ApplicationControlService adds each installed app to them)
        AppControlDatabase rules = ProtectionManager.getInstance().getSyncManager();
        // the family rules' "block new apps" switch
        rules.setSetting(SettingKey.BLOCK_NEW_APPS, true);
        // Both packages are added while the switch is on; the game comes out BlockAlways, yet the
        // launcher comes out AllowAlways.
        rules.addPackage("com.example.game");
        rules.addPackage("com.example.launcher");
        assertEquals(AppControlDatabase.AccessPolicy.BlockAlways, rules.getPolicy("com.example.game", null));
        assertEquals(AppControlDatabase.AccessPolicy.AllowAlways, rules.getPolicy("com.example.launcher", null));

        rules.setSetting(SettingKey.BLOCK_NEW_APPS, false);
        // notes is added after the switch goes off and gets AllowAlways.
        rules.addPackage("com.example.notes");
        assertEquals(AppControlDatabase.AccessPolicy.AllowAlways, rules.getPolicy("com.example.notes", null));
        // the app's own screens: its browser keeps to the time limits, the rest are always allowed
        assertEquals(AppControlDatabase.AccessPolicy.AllowWithTimeLimits, rules.getPolicy(context.getPackageName(), "com.telteno.browser.BrowserActivity"));
        // Both calls pass the same package, so only the second argument, an activity class name,
        // separates time limits from always allowed; the earlier calls pass null there.
        assertEquals(AppControlDatabase.AccessPolicy.AllowAlways, rules.getPolicy(context.getPackageName(), "com.telteno.ms.ui.MainActivity"));
    }
}
