/*
 * Loads the device's installed packages on a background thread into a label-sorted list of
 * app-control items and caches the last result. onStartLoading delivers the cache at once,
 * registers database listeners once, and forces a reload when content changed, nothing is cached,
 * or the density or masked configuration bits changed. The listeners call onContentChanged to
 * trigger those reloads. onStopLoading cancels work in flight, and onReset also drops the cache
 * and detaches the listeners.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import androidx.loader.content.AsyncTaskLoader;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.scan.AppControlDatabase;
import app.scan.BooleanCallback;
import app.scan.ProtectionManager;
import app.scan.MessageCallback;
import app.scan.SettingKey;

public class ApplicationListAsyncTaskLoader extends AsyncTaskLoader<List<IconCheckBoxListAdapter.AppControlListItem>>
{
    /**
     * Collator orders the labels by the rules of the current locale instead of by raw string
     * comparison.
     */
    private static Comparator<IconCheckBoxListAdapter.ListItem> labelComparator = new Comparator() {
        private Collator collator = Collator.getInstance();

        public final int compare(Object paramObject1, Object paramObject2) {
            return collator.compare(((IconCheckBoxListAdapter.ListItem) paramObject1).label, ((IconCheckBoxListAdapter.ListItem) paramObject2).label);
        }
    };
    private List<IconCheckBoxListAdapter.AppControlListItem> appControlItems;
    private ApplicationAccessModeSettingsChangedListener accessModeListener;
    /**
     * Reacts only to the TIME_LIMITS_ENABLED key, compared by identity, by flagging the loader's
     * content as changed.
     */
    private final MessageCallback settingsListener = new MessageCallback()
    {
        public final void onSettingChanged(Object key)
        {
            if (key == SettingKey.TIME_LIMITS_ENABLED)
                ApplicationListAsyncTaskLoader.this.onContentChanged();
        }
    };
    private InterestingConfigChanges configChanges = new InterestingConfigChanges();
    private PackageManager packageManager;

    public void onCanceled(List<IconCheckBoxListAdapter.AppControlListItem> data)
    {
        super.onCanceled(data);
    }

    public void deliverResult(List<IconCheckBoxListAdapter.AppControlListItem> data)
    {
        // The result is cached even while stopped, so the next onStartLoading can hand it out
        // without reloading.
        appControlItems = data;
        if (isStarted())
            super.deliverResult(data);
    }

    public List<IconCheckBoxListAdapter.AppControlListItem> loadInBackground()
    {
        return loadAppControlItems();
    }

    public ApplicationListAsyncTaskLoader(Context ctx)
    {
        super(ctx);
        packageManager = getContext().getPackageManager();
    }

    private List<IconCheckBoxListAdapter.AppControlListItem> loadAppControlItems()
    {
        // Each installed package from the sync manager yields one item, so the list is presized to
        // the package count.
        List<PackageInfo> packages = ProtectionManager.getInstance().getSyncManager().getInstalledPackages();
        String browserPackage = MobileSecurityApplication.getInstance().getPackageName();
        ArrayList<IconCheckBoxListAdapter.AppControlListItem> items = new ArrayList<IconCheckBoxListAdapter.AppControlListItem>(packages.size());
        String componentName = null;

        for (PackageInfo packageInfo : packages)
        {
            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);

            // For this app's own package, the browser activity's icon and label replace the
            // application's, and the item records that activity's class name. If the activity
            // lookup fails, the application's own values remain.
            if (browserPackage.equals(packageInfo.packageName))
            {
                try
                {
                    ComponentName component = new ComponentName(MobileSecurityApplication.getInstance(), BrowserActivity.class);
                    PackageItemInfo activity = packageManager.getActivityInfo(component, PackageManager.MATCH_DEFAULT_ONLY);
                    icon = activity.loadIcon(packageManager);
                    label = activity.loadLabel(packageManager).toString();
                    componentName = BrowserActivity.class.getName();
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // keeps the application's own icon and label
                }
            }
            else
            {
                componentName = null;
            }

            IconCheckBoxListAdapter.AppControlListItem item = new IconCheckBoxListAdapter.AppControlListItem(packageInfo.applicationInfo.packageName, componentName, icon, label);
            items.add(item);
        }

        // Sorting after all items exist orders them by label with the collator above.
        Collections.sort(items, labelComparator);

        List<IconCheckBoxListAdapter.AppControlListItem> automationItems = items;

        // The field is assigned here as well as in deliverResult; it is what onStartLoading treats
        // as the cache.
        appControlItems = automationItems;

        return appControlItems;
    }

    public void onStartLoading()
    {
        if (appControlItems != null)
            deliverResult(appControlItems);

        // A null listener doubles as the not-registered flag, so repeated starts register only
        // once.
        if (accessModeListener == null)
        {
            accessModeListener = new ApplicationAccessModeSettingsChangedListener();
            AppControlDatabase database = ProtectionManager.getInstance().getSyncManager();

            database.addListener(this.accessModeListener);
            // settingsListener is handed to the database here and passed to applyFilter in
            // onReset.
            database.hasSetting(this.settingsListener);
        }

        boolean configChange = false;
        Configuration currentConfig = getContext().getResources().getConfiguration();
        // updateFrom copies the current configuration into the stored one and returns the bits
        // that differed; only the bits in the mask below count.
        int changes = configChanges.configuration.updateFrom(currentConfig);
        boolean densityChanged = false;
        int density = getContext().getResources().getDisplayMetrics().densityDpi;
        // densityDpi starts at 0, so the first start always sees a density change and records the
        // real value.
        if (configChanges.densityDpi != density)
            densityChanged = true;
        if (densityChanged || (changes & 0x304) != 0)
        {
            configChanges.densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
            configChange = true;
        }

        // takeContentChanged also clears the pending-change flag that onContentChanged set while
        // the loader was stopped.
        if (takeContentChanged() || (appControlItems == null) || configChange)
            forceLoad();
    }

    public void onStopLoading()
    {
        cancelLoad();
    }

    public void onReset()
    {
        super.onReset();
        // Resetting stops loading, forgets the cached list and detaches the listeners, so the next
        // start reloads from scratch and registers again.
        onStopLoading();

        if (appControlItems != null)
            appControlItems = null;

        if (accessModeListener != null)
        {
            AppControlDatabase database = ProtectionManager.getInstance().getSyncManager();

            database.removeListener(this.accessModeListener);
            accessModeListener = null;
            database.applyFilter(settingsListener);
        }
    }

    /**
     * Holds the last configuration and display density seen by onStartLoading, so changes can be
     * detected between starts.
     */
    public static class InterestingConfigChanges
    {
        final Configuration configuration = new Configuration();
        int densityDpi;
    }

    final class ApplicationAccessModeSettingsChangedListener
        implements BooleanCallback
    {
        private ApplicationListAsyncTaskLoader loader = ApplicationListAsyncTaskLoader.this;

        public final void onResult(boolean listChanged)
        {
            // Only a reported change marks the content as changed; a false result is ignored.
            if (listChanged)
                loader.onContentChanged();
        }
    }
}
