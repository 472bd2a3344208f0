/*
 * Redirects browsing away from installed browsers into the app's own BrowserActivity. The
 * constructor builds a list of activities that can handle a browsable web link and registers a
 * receiver that rebuilds that list whenever a package is added, replaced or removed. enforce
 * checks a task's top activity against that list, plus one search app's activities. On a match it
 * stops the package's background processes, sends the user to the home screen and then opens
 * BrowserActivity with the original intent, showing a toast once. The toast flag is re-armed only
 * when isAllowedComponent sees the app's own package.
 */
package app.scan;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

import com.telteno.activitymonitor.TaskInfo;
import com.telteno.browser.BrowserActivity;
import com.telteno.ms.ui.toasts.FsmsToastSecureBrowserEnforcement;

import java.util.Iterator;
import java.util.List;

public final class BrowserEnforcer implements Interceptor {

    /**
     * Set after the enforcement toast is shown; it is cleared when isAllowedComponent checks the
     * own package, so the next enforcement after that shows the toast again.
     */
    private boolean toastShown = false;

    final Context context;
    private final ActivityManager activityManager;
    /**
     * Replaced as a whole by the package receiver; isAllowedComponent iterates it inside a
     * synchronized block.
     */
    List<ResolveInfo> browserActivities;
    BroadcastReceiver packageReceiver;
    private final String ownPackage;

    public BrowserEnforcer(Context context) {
        // The application context is kept, so the receiver registration and later startActivity
        // calls are tied to the app rather than to the caller's context.
        this.context = context.getApplicationContext();
        browserActivities = queryBrowsers(this.context);

        final BrowserEnforcer outer = this;
        // Refresh the list of installed browsers whenever packages change
        packageReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                synchronized (outer.browserActivities) {
                    outer.browserActivities = BrowserEnforcer.queryBrowsers(context);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The package data scheme must be in the filter, since package broadcasts carry a package:
        // data URI and would not match a filter without it.
        this.context.registerReceiver(packageReceiver, intentFilter);

        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        ownPackage = this.context.getPackageName();
    }


    @Override
    public final boolean enforce(TaskInfo taskInfo) {
        // Enforcement goes ahead only when the top activity belongs to an installed browser (see
        // isAllowedComponent), or is a search-app activity whose class name has the fixed prefix.
        // A null top activity or any other component returns false without side effects.
        if (taskInfo.topActivity == null || !isAllowedComponent(taskInfo.topActivity) &&
                !((taskInfo.topActivity.getPackageName().equals("com.google.android.googlequicksearchbox")) && taskInfo.topActivity.getClassName().startsWith("com.google.android.apps.gsa.")))
            return false;

        Context context = this.context;
        // The matched package's background processes are asked to stop before the redirect.
        String packageName = taskInfo.topActivity.getPackageName();

        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);

        // Going home first moves the browser out of the foreground; a failure to start the home
        // activity is ignored so that the redirect below still runs.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(home);
        } catch (SecurityException | ActivityNotFoundException weTried) {
        }

        Intent enforced;

        // With no original intent, a generic browsable VIEW intent is used so BrowserActivity
        // still opens; otherwise the original intent is copied so its data and extras carry over.
        if (taskInfo.intent == null) {
            enforced = new Intent(Intent.ACTION_VIEW);
            enforced.addCategory(Intent.CATEGORY_BROWSABLE);
        } else {
            enforced = new Intent(taskInfo.intent);
        }

        // The enforced extra marks the launch as a redirect, and setComponent forces
        // BrowserActivity whatever component the copied intent named.
        enforced.putExtra("enforced", true);
        enforced.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        enforced.setComponent(new ComponentName(context, BrowserActivity.class));

        // When the task was reached through the home button, the launch goes through a
        // PendingIntent; otherwise it is a direct startActivity.
        if (taskInfo.usedHomeButton) {
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, enforced, 0);
            try {
                pIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else
            context.startActivity(enforced);

        if (!toastShown) {
            FsmsToastSecureBrowserEnforcement toast = new FsmsToastSecureBrowserEnforcement(context);
            toast.show();
            toastShown = true;
        }

        return true;
    }

    @Override
    public final void notifyCallback(InterceptionCallback callback, TaskInfo taskInfo) {
        try {
            callback.onEnforced(taskInfo.topActivity.getPackageName());
        } catch (RemoteException ex) {
        }
    }

    @Override
    public final TaskInfo getCurrentTask(boolean fg) {
        return null;
    }

    /**
     * Returns true when either the package name or the class name matches any resolved browser
     * activity. A null component returns false, and the own package returns false and also re-arms
     * the toast.
     */
    private boolean isAllowedComponent(ComponentName component) {
        if (component == null)
            return false;

        if (ownPackage.equals(component.getPackageName())) {
            toastShown = false;
            return false;
        }

        synchronized (browserActivities) {
            for (ResolveInfo info : browserActivities) {
                if (info.activityInfo.packageName.equals(component.getPackageName()) || info.activityInfo.name.equals(component.getClassName())) {
                    Object[] args = new Object[2];
                    args[0] = info.activityInfo.packageName;
                    args[1] = info.activityInfo.name;

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds activities that can open an http link from a browsable VIEW intent: from API 23
     * MATCH_ALL also includes non-default handlers, while older versions get only those with the
     * default category.
     */
    public static List<ResolveInfo> queryBrowsers(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(Uri.parse("http://www.vendor.example"));
        int flags;

        if (Build.VERSION.SDK_INT >= 23)
            flags = PackageManager.MATCH_ALL;
        else
            flags = PackageManager.MATCH_DEFAULT_ONLY;

        return context.getPackageManager().queryIntentActivities(intent, flags);
    }
}
