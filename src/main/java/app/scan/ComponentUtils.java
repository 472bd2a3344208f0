/*
 * Filters the activities an intent resolves to down to those of built-in or updated built-in apps,
 * as component names.
 */
package app.scan;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over the activities that an intent resolves to.
 */
final class ComponentUtils {

    private ComponentUtils() {
    }

    /**
     * Returns the components among the resolved activities that belong to system apps (built in,
     * or updates of built-in apps). An app the user installed does not become a must-stay-usable
     * package just by handling the same intent.
     */
    static List<ComponentName> getSystemComponents(PackageManager packageManager, List<ResolveInfo> resolveInfos) {
        List<ComponentName> result = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            ActivityInfo activity = info.activityInfo;
            // Entries that resolve to a service or provider have no activity info and are skipped.
            if (activity == null) {
                continue;
            }
            ApplicationInfo app = activity.applicationInfo;
            // When the resolve info carries no application info, it is looked up by package. A
            // package that has gone away since resolving is skipped.
            if (app == null) {
                try {
                    app = packageManager.getApplicationInfo(activity.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
            // Either flag qualifies. For example, a preinstalled app updated later still counts,
            // while an app the user installed has neither flag and is left out.
            if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                result.add(new ComponentName(activity.packageName, activity.name));
            }
        }
        return result;
    }
}
