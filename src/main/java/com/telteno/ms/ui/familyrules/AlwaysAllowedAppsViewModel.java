/*
 * Loads the always-allowed package names once per view model and publishes them for the screen to
 * observe. The constructor starts a LoadTask that reads the names from the sync manager in the
 * background. The task sorts them by application label and, back on the main thread, sets them on
 * allowedApps. The task holds the view model only weakly, so a result that arrives after the view
 * model is gone is dropped. Nothing here reloads the list later.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.scan.AppViewModel;
import app.scan.ObservableData;
import app.scan.ProtectionManager;

public class AlwaysAllowedAppsViewModel extends AppViewModel {
    /**
     * Holds no list until the first load finishes; the activity observes this field directly, so
     * it stays package-private.
     */
    final ObservableData<List<String>> allowedApps = new ObservableData();

    public AlwaysAllowedAppsViewModel(Application paramApplication) {
        super(paramApplication);
        // Loading starts as soon as the view model is created, so the first observer usually sees
        // the spinner before any value.
        new LoadTask(this).execute(new Void[0]);
    }

    static class LoadTask extends AsyncTask {
        /**
         * A weak reference keeps the running task from holding the view model in memory after its
         * screen is gone.
         */
        private WeakReference<AlwaysAllowedAppsViewModel> viewModelRef;

        private LoadTask(AlwaysAllowedAppsViewModel paramAlwaysAllowedAppsViewModel) {
            this.viewModelRef = new WeakReference(paramAlwaysAllowedAppsViewModel);
        }

        @Override
        protected Object doInBackground(Object[] paramArrayOfObject) {
            // This runs off the main thread because the sort below queries PackageManager and loads
            // the label of each package. Collections.sort reorders whatever list getPackageNames
            // returned.
            List localList = ProtectionManager.getInstance().getSyncManager().getPackageNames();
            final PackageManager localPackageManager = MobileSecurityApplication.getInstance().getPackageManager();
            // Sort by application label; packages whose label cannot be loaded sort by package name
            Collections.sort(localList, new Comparator() {
                // Caches labels for a single sort. The comparator asks for both labels on every
                // comparison, so without the cache each package would be queried from
                // PackageManager many times.
                private final Map<String, String> labels = new HashMap<>();

                private String label(String packageName) {
                    String label = labels.get(packageName);
                    if (label == null) {
                        try {
                            PackageInfo localPackageInfo = localPackageManager.getPackageInfo(packageName, 0);
                            label = localPackageInfo.applicationInfo.loadLabel(localPackageManager).toString();
                        } catch (Exception localException) {
                            label = packageName;
                        }
                        labels.put(packageName, label);
                    }
                    return label;
                }

                private int compareLabels(String paramAnonymousString1, String paramAnonymousString2) {
                    // Labels are compared without regard to case. Collections.sort is stable, so
                    // packages with equal labels keep the order getPackageNames gave them.
                    return label(paramAnonymousString1).compareToIgnoreCase(label(paramAnonymousString2));
                }

                @Override
                public int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
                    return compareLabels((String) paramAnonymousObject1, (String) paramAnonymousObject2);
                }
            });
            return localList;
        }

        @Override
        protected void onPostExecute(Object paramObject) {
            List localList = (List) paramObject;
            AlwaysAllowedAppsViewModel localViewModel = viewModelRef.get();
            // A null reference means the view model was already collected, and the sorted list is
            // discarded.
            if (localViewModel != null) {
                localViewModel.allowedApps.setValue(localList);
            }
        }
    }

}
