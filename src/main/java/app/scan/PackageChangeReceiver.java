/*
 * Receives package change broadcasts, ignores any whose data URI carries no package part or names
 * this app's own package, and hands the rest to ApplicationControlService.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.applicationcontrol.ApplicationControlService;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * Forwards package change broadcasts of other packages to {@link ApplicationControlService}.
 */
public final class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName != null && !packageName.equals(context.getPackageName())) {
            Context c = MobileSecurityApplication.getContext();
            // The copy keeps the broadcast's action and data; the package name is added as an
            // extra and the copy is addressed explicitly to the service.
            Intent i = new Intent(intent);
            ComponentName componentName = new ComponentName(c, ApplicationControlService.class);
            i.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME",
                    packageName);
            i.setComponent(componentName);
            ApplicationControlService.start(c, i);
        }
    }
}
