/*
 * Implements the parental application-control store behind the app's launch checks: it decides per
 * app, and for this app per activity, whether launching is allowed, blocked or time-limited.
 * Policies, categories, schedules and usage live in ApplicationControlStore, while flags and
 * counters live in AppControlSettings. Package discovery asks the PackageManager for launcher apps
 * and removes system handlers (dialer, SMS, contacts, system UI) and ignored packages. New
 * packages get a starting policy in addPackage and may be reported through DisManager; single
 * policy changes go through setPolicy so store listeners hear of them. Schedules hold per-weekday
 * periods in seconds of day plus a daily limit, and usage rows are cleared when
 * isForceRefreshNeeded finds the newest launch time is not today.
 */
package app.scan;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.R;

import com.telteno.activitymonitor.ActivityControlService;
import com.telteno.browser.BrowserActivity;
import com.telteno.common.PackageUtility;
import com.telteno.ms.dis.DisManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppControlManager implements AppControlDatabase {
   private final AppControlSettings settings = new AppControlSettings();
   private final ApplicationControlStore database = new ApplicationControlStore();
   private final Context context;
   /**
    * Own package name; getLauncherPackageNames drops it, and getPolicy decides this app's
    * activities by class name instead of by stored policy.
    */
   private final String ownPackageName;
   private final String browserClassName;

   /**
    * The own package name comes from the application singleton, not from the context passed in.
    */
   public AppControlManager(Context context) {
      this.context = context;
      this.ownPackageName = MobileSecurityApplication.getInstance().getPackageName();
      this.browserClassName = BrowserActivity.class.getName();
   }

   @Override
   public final synchronized boolean canControl(Context context) {
      return ProtectionFeature.PARENTAL_CONTROL.isActive(context) && this.settings.getBoolean(SettingKey.APPLICATION_CONTROL_ENABLED);
   }

   @Override
   public final void setForceRefresh(boolean enable) {
      // The flag is delivered to ActivityControlService as an intent extra through startService;
      // it is not written to settings.
      Intent intent = new Intent(this.context, ActivityControlService.class);
      intent.putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", enable);
      this.context.startService(intent);
   }

   @Override
   public final void setSetting(SettingKey key, boolean value) {
      this.settings.set(key, Boolean.valueOf(value), boolean.class);
   }

   @Override
   public final boolean getBooleanSetting(SettingKey key) {
      return this.settings.getBoolean(key);
   }

   @Override
   public final void setSettingInt(SettingKey key, int value) {
      this.settings.set(key, Integer.valueOf(value), int.class);
   }

   @Override
   public final void saveSettings(Map<SettingKey, Object> values) {
      this.settings.putAll(values);
   }

   @Override
   public final int getSettingInt(SettingKey key) {
      return this.settings.getInt(key);
   }

   @Override
   public final List<String> getPackageNames() {
      // Returns launcher apps whose stored policy is AllowAlways; a launcher app with no row or
      // with another policy is left out, and the order follows the launcher HashSet, so it is
      // unspecified.
      Set<String> launcherPackages = this.getLauncherPackageNames();
      List allowedPackages = this.database.getPackageNames("c1=?", new String[]{Integer.toString(AccessPolicy.AllowAlways.value)});
      List<String> result = new ArrayList<>();
      for (String packageName : launcherPackages) {
         if (allowedPackages.contains(packageName)) {
            result.add(packageName);
         }
      }
      return result;
   }

   @Override
   public final Set<String> getAllPackages() {
      // Starts from a fresh set of known system packages and adds each installed application's
      // package; duplicates collapse in the set.
      Set<String> packages = this.getKnownPackages();
      for (Object packageName : packages) {
      }
      Iterator<ApplicationInfo> iterator = this.context.getPackageManager().getInstalledApplications(128).iterator();
      while (iterator.hasNext()) {
         ApplicationInfo info = iterator.next();
         packages.add(info.packageName);
         String packageName = info.packageName;
      }
      return packages;
   }

   @Override
   public final Set<String> getKnownPackages() {
      // Collects packages that must stay usable: the framework package, system handlers for
      // dialing, emergency calls, SMS and contact picking, the ignored packages, and a fixed list
      // of system UI and search packages. getLauncherPackageNames subtracts this set, so nothing
      // listed here becomes a controllable launcher app.
      Set<String> packages = new HashSet<>();
      packages.add("android");
      Intent dialIntent = new Intent("android.intent.action.DIAL");
      addPackagesForIntent(this.context, dialIntent, packages);
      Intent emergencyIntent = new Intent("android.intent.action.CALL_EMERGENCY");
      emergencyIntent.setData(Uri.fromParts("tel", "112", null));
      addPackagesForIntent(this.context, emergencyIntent, packages);
      Intent smsIntent = new Intent("android.intent.action.SENDTO", Uri.parse("sms:"));
      addPackagesForIntent(this.context, smsIntent, packages);
      for (String packageName : PackageUtility.getIgnoredPackages(this.context)) {
         packages.add(packageName);
      }
      packages.add("com.google.android.googlequicksearchbox");
      packages.add("com.android.systemui.navigationbar");
      packages.add("com.android.systemui");
      packages.add("com.android.keyguard");
      Intent contactsIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
      addPackagesForIntent(this.context, contactsIntent, packages);
      return packages;
   }

   @Override
   public final Set<String> getAllowedPackages() {
      // Returns the packages reported by the flag-8192 query but missing from the flag-128 query,
      // the set difference of the two listings; an empty result means both listings hold the same
      // packages.
      Set<String> result = new HashSet<>();
      Set<String> allPackages = new HashSet<>();
      Set<String> installedPackages = new HashSet<>();
      PackageManager packageManager = this.context.getPackageManager();
      for (PackageInfo info : packageManager.getInstalledPackages(8192)) {
         allPackages.add(info.packageName);
      }
      for (PackageInfo info : packageManager.getInstalledPackages(128)) {
         installedPackages.add(info.packageName);
      }
      for (String packageName : allPackages) {
         if (!installedPackages.contains(packageName)) {
            result.add(packageName);
         }
      }
      return result;
   }

   /**
    * Adds the package of each system component that handles the intent, as picked by
    * ComponentUtils.getSystemComponents from the resolved activities; a null or empty resolution
    * adds nothing.
    */
   private static void addPackagesForIntent(Context context, Intent intent, Set<String> packages) {
      PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 65536);
      List<ComponentName> components;
      if (resolveInfos != null && resolveInfos.size() != 0) {
         components = ComponentUtils.getSystemComponents(packageManager, resolveInfos);
      } else {
         components = null;
      }

      if (components != null) {
         for (ComponentName component : components) {
            component.getPackageName();
            packages.add(component.getPackageName());
         }
      }
   }

   @Override
   public final List<PackageInfo> getInstalledPackages() {
      // Returns PackageInfo entries in installed-list order for only those packages
      // getLauncherPackageNames keeps, so system handlers, settings, this app and ignored packages
      // are excluded.
      PackageManager packageManager = this.context.getPackageManager();
      Set<String> launcherPackages = this.getLauncherPackageNames();
      LinkedList<PackageInfo> result = new LinkedList<>();
      List<PackageInfo> installedPackages = packageManager.getInstalledPackages(128);
      for (PackageInfo info : installedPackages) {
         if (launcherPackages.contains(info.packageName)) {
            result.add(info);
            String packageName = info.packageName;
            continue;
         }
         String packageName = info.packageName;
      }
      Object[] counts = {installedPackages.size(), launcherPackages.size(), result.size()};
      return result;
   }

   /**
    * Builds the set of controllable apps: packages with a MAIN/LAUNCHER activity, minus known
    * system packages, the settings app, this app and ignored packages. A package with several
    * launcher activities appears once.
    */
   private Set<String> getLauncherPackageNames() {
      PackageManager packageManager = this.context.getPackageManager();
      Set<String> knownPackages = this.getKnownPackages();
      Intent intent = new Intent("android.intent.action.MAIN", (Uri) null);
      intent.addCategory("android.intent.category.LAUNCHER");
      List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
      Set<String> result = new HashSet<>();
      for (ResolveInfo info : resolveInfos) {
         String packageName = info.activityInfo.packageName;
         if (!knownPackages.contains(packageName) && !"com.android.settings".equals(packageName)) {
            result.add(packageName);
         }
      }
      result.remove(this.ownPackageName);
      result.removeAll(PackageUtility.getIgnoredPackages(this.context));
      return result;
   }

   @Override
   public final void load() {
      // Only marks that the next enabling in setBlockNewApps should remove uninstalled apps from
      // the store; nothing is read here.
      this.settings.set(SettingKey.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE, Boolean.TRUE, boolean.class);
   }

   @Override
   public final void reset() {
      // Marks that the next enabling in setBlockNewApps should force a full refresh of the
      // application list.
      this.settings.set(SettingKey.FORCE_REFRESH_APPS, Boolean.TRUE, boolean.class);
   }

   @Override
   public final synchronized void addListener(BooleanCallback listener) {
      ApplicationControlStore store = this.database;
      // A second registration of the same listener is ignored, so each listener is notified once
      // per change.
      if (!store.listeners.contains(listener)) {
         store.listeners.add(listener);
      }
   }

   @Override
   public final synchronized void removeListener(BooleanCallback listener) {
      this.database.listeners.remove(listener);
   }

   @Override
   public final synchronized boolean hasSetting(MessageCallback callback) {
      // Registers the callback on the settings store and returns whatever that registration
      // reports.
      return this.settings.addListener(callback);
   }

   @Override
   public final synchronized boolean applyFilter(MessageCallback callback) {
      // Unregisters the callback from the settings store; this is the counterpart of hasSetting.
      return this.settings.removeListener(callback);
   }

   @Override
   public final boolean isEnabled() {
      return this.settings.getBoolean(SettingKey.APPLICATION_CONTROL_ENABLED);
   }

   @Override
   public final synchronized boolean setBlockNewApps(boolean enable) {
      if (enable) {
         boolean forceRefresh = this.settings.getBoolean(SettingKey.FORCE_REFRESH_APPS);
         boolean removeUninstalled = this.settings.getBoolean(SettingKey.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE);
         if (!this.database.syncApplicationList(forceRefresh, removeUninstalled)) {
            return false;
         }

         // Both flags are one-shot: clearing them after a successful sync means later enables skip
         // the forced refresh and removal until load or reset sets them again.
         AppControlSettings refreshStore = this.settings;
         refreshStore.set(SettingKey.FORCE_REFRESH_APPS, Boolean.FALSE, boolean.class);
         AppControlSettings removeStore = this.settings;
         removeStore.set(SettingKey.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE, Boolean.FALSE, boolean.class);
      }

      this.settings.set(SettingKey.APPLICATION_CONTROL_ENABLED, Boolean.valueOf(enable), boolean.class);
      return true;
   }

   @Override
   public final boolean isDirty() {
      // Reports the TIME_LIMITS_ENABLED flag, which setEnabled writes.
      return this.settings.getBoolean(SettingKey.TIME_LIMITS_ENABLED);
   }

   @Override
   public final void setEnabled(boolean enable) {
      this.settings.set(SettingKey.TIME_LIMITS_ENABLED, Boolean.valueOf(enable), boolean.class);
   }

   @Override
   public final synchronized ArrayList<String> getPackageNamesFiltered(boolean blockedOnly) {
      ApplicationControlStore store = this.database;
      String selection = "c1=?";
      String blocked = Integer.toString(AccessPolicy.BlockAlways.value);
      String limited = Integer.toString(AccessPolicy.AllowWithTimeLimits.value);
      String[] selectionArgs = {blocked};
      if (!blockedOnly) {
         selection = new StringBuilder().append("c1=?").append(" OR c1=?").toString();
         selectionArgs = new String[]{blocked, limited};
      }
      return store.getPackageNames(selection, selectionArgs);
   }

   @Override
   public final boolean isConfigured() {
      // True when at least one app is blocked or time-limited.
      return this.getPackageNamesFiltered(false).size() > 0;
   }

   @Override
   public final synchronized void flush() {
      // Settings are committed before the tables are cleared; the flags stored in settings are not
      // reset here.
      this.settings.commitBatch();
      this.database.clearAllTables();
   }

   @Override
   public final synchronized AccessPolicy getPolicy(String packageName, String className) {
      AccessPolicy policy;
      if (className != null && packageName.equals(this.ownPackageName)) {
         // Only the app's own browser is subject to time limits
         boolean isBrowser = this.browserClassName.equals(className);
         Object[] details = {this.ownPackageName, className, this.browserClassName, isBrowser};
         if (isBrowser) {
            policy = AccessPolicy.AllowWithTimeLimits;
         } else {
            policy = AccessPolicy.AllowAlways;
         }
      } else {
         // isPackageBlocked is true when the package has no row yet, so this is where a newly seen
         // app gets its starting policy before the stored one is read.
         if (this.isPackageBlocked(packageName)) {
            this.addPackage(packageName);
         }
         ApplicationControlStore store = this.database;
         policy = store.getPolicy(packageName);
         if (policy == AccessPolicy.BasedOnCategory) {
            // Default used when the app id or its categories are missing: an app left to category
            // rules but with no category is blocked.
            policy = AccessPolicy.BlockAlways;
            int appId = store.getAppId(packageName);
            if (appId != -1) {
               Set<AppCategory> categories = store.getCategories(appId);
               if (categories.size() > 0) {
                  // Combine category policies; the most restrictive one wins
                  AccessPolicy combined = AccessPolicy.AllowAlways;
                  // Example: categories set to AllowAlways and AllowWithTimeLimits combine to
                  // AllowWithTimeLimits; a category set to BasedOnCategory keeps the combined
                  // value; the first BlockAlways is returned at once without reading the remaining
                  // categories.
                  for (AppCategory category : categories) {
                     policy = store.getCategoryPolicy(category);
                     switch (combined) {
                        case BasedOnCategory:
                           break;
                        case AllowAlways:
                           if (policy != AccessPolicy.AllowWithTimeLimits && policy != AccessPolicy.BlockAlways) {
                              policy = combined;
                           }
                           break;
                        case AllowWithTimeLimits:
                           if (policy != AccessPolicy.BlockAlways) {
                              policy = combined;
                           }
                           break;
                        case BlockAlways:
                           policy = combined;
                           break;
                        default:
                           policy = AccessPolicy.AllowAlways;
                           break;
                     }
                     if (policy != AccessPolicy.BlockAlways) {
                        combined = policy;
                        continue;
                     }
                     return policy;
                  }
                  policy = combined;
               }
            }
         }
      }
      return policy;
   }

   @Override
   public final synchronized void setPolicy(String packageName, AccessPolicy policy) {
      ApplicationControlStore store = this.database;
      store.setPolicy(packageName, policy);
      store.notifyListeners(true);
   }

   @Override
   public final synchronized void setPolicies(Map<String, AccessPolicy> policies, AccessPolicy defaultPolicy) {
      // Saves the given policies, then passes them and defaultPolicy to
      // applyPolicyToInstalledApps; unlike setPolicy, it does not call notifyListeners.
      this.database.savePolicies(policies);
      this.database.applyPolicyToInstalledApps(policies, defaultPolicy);
   }

   @Override
   public final synchronized void addPackage(String packageName) {
      // Stays true only when the package is newly blocked here, so only then is its hash sent in
      // the blocked list.
      boolean reportBlocked = true;
      ApplicationSettings appSettings = ApplicationSettings.getInstance();
      Iterator<String> iterator = PackageUtility.getIgnoredPackages(this.context).iterator();
      boolean isLauncher;
      // Linear scan of the ignored packages; isLauncher ends true when packageName is among them.
      while (true) {
         if (!iterator.hasNext()) {
            isLauncher = false;
            break;
         }
         if (iterator.next().equals(packageName)) {
            isLauncher = true;
            break;
         }
      }

      AccessPolicy policy;
      if (isLauncher) {
         policy = AccessPolicy.AllowAlways;
      } else if (appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
         if (this.settings.getBoolean(SettingKey.HAS_APP_CONTROL_CONSENT)) {
            policy = this.database.loadPolicy(packageName);
            if (policy == null) {
               if (this.settings.getBoolean(SettingKey.BLOCK_NEW_APPS)) {
                  policy = AccessPolicy.BlockAlways;
               } else {
                  policy = AccessPolicy.AllowWithTimeLimits;
                  reportBlocked = false;
               }
            } else {
               reportBlocked = false;
            }

            // With consent and a connection, the package is reported as added, and its hash is
            // also reported as blocked when reportBlocked holds. Any exception is caught, so the
            // policy is still stored below.
            DisManager.init();
            if (DisManager.isConnected()) {
               try {
                  AppInfo appInfo = new AppInfo(packageName);
                  ArrayList<AppInfo> addedApps = new ArrayList<>();
                  addedApps.add(appInfo);
                  ArrayList<String> blockedApps = new ArrayList<>();
                  if (reportBlocked) {
                     blockedApps.add(appInfo.packageHash);
                  }
                  DisManager.sync(addedApps, null, blockedApps);
               } catch (Exception e) {
               }
            }
         } else {
            policy = AccessPolicy.AllowWithTimeLimits;
         }
      } else if (this.settings.getBoolean(SettingKey.BLOCK_NEW_APPS)) {
         policy = AccessPolicy.BlockAlways;
      } else {
         policy = AccessPolicy.AllowAlways;
      }

      this.setPolicy(packageName, policy);
   }

   @Override
   public final synchronized TimeLimitSchedule getSchedule(int day) {
      return this.database.getAppSummary(day);
   }

   @Override
   public final synchronized void setSchedule(TimeLimitSchedule schedule) {
      Cursor cursor = null;
      ApplicationControlStore store = this.database;
      int day = schedule.day;
      ArrayList<TimeLimit> timeLimits = schedule.timeLimits;
      // All periods for the day are replaced, not merged. An empty list leaves the day with no
      // bedtime.
      store.deleteRows("time_limits", "c0=?", new String[]{String.valueOf(day)});
      for (TimeLimit timeLimit : timeLimits) {
         ContentValues values = new ContentValues();
         values.put("c0", Integer.valueOf(day));
         values.put("c1", Integer.valueOf(timeLimit.start));
         values.put("c2", Integer.valueOf(timeLimit.end));
         store.insertRow("time_limits", values);
      }

      int dailyLimit = schedule.dailyLimit;
      boolean timeLimitsEnabled = schedule.timeLimitsEnabled;
      ContentValues values = new ContentValues();
      values.put("c0", Integer.valueOf(day));
      values.put("c1", Integer.valueOf(dailyLimit));
      values.put("c2", Boolean.valueOf(timeLimitsEnabled));
      String[] selectionArgs = {String.valueOf(day)};
      try {
         // An existing daily_limits row for the day is updated and otherwise one is inserted, so
         // writes made through here keep one row per day.
         cursor = store.queryFirst("daily_limits", "c0=?", selectionArgs, (String) null);
         if (cursor != null) {
            store.updateRows("daily_limits", "c0=?", selectionArgs, values);
         } else {
            store.insertRow("daily_limits", values);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }

      // Saving a schedule drops any extra ad-hoc time; the reset goes through the sync manager's
      // setter.
      ProtectionManager.getInstance().getSyncManager().setSettingInt(SettingKey.AD_HOC_TIME, 0);
   }

   @Override
   public final synchronized int getPackageCount() {
      Number adHocTime = this.settings.getNumber(SettingKey.AD_HOC_TIME);
      return adHocTime != null ? adHocTime.intValue() : 0;
   }

   @Override
   public final synchronized void setAdHocTime(int adHocTime) {
      this.settings.set(SettingKey.AD_HOC_TIME, Integer.valueOf(adHocTime), int.class);
   }

   @Override
   public final synchronized int getTotalUsage() {
      return this.database.getTotalUsage();
   }

   private synchronized void clearUsage() {
      // A null selection deletes every usage row; ad-hoc time is reset along with them.
      this.database.deleteRows("app_usage", null, null);
      this.settings.set(SettingKey.AD_HOC_TIME, Integer.valueOf(0), int.class);
   }

   @Override
   public final synchronized boolean isForceRefreshNeeded() {
      boolean cleared = false;
      Calendar calendar = CalendarUtils.getCalendar(this.context);
      Date lastUsage = this.getLastUsageDate();
      if (lastUsage == null || !CalendarUtils.isSameDay(calendar.getTime(), lastUsage)) {
         this.clearUsage();
         cleared = true;
      }
      return cleared;
   }

   @Override
   public final synchronized int getPackageUsage(String packageName) {
      return this.database.getAppUsage(packageName);
   }

   @Override
   public final synchronized void setPackageUsage(String packageName, int usage) {
      Cursor cursor = null;
      ApplicationControlStore store = this.database;
      int appId = store.getAppId(packageName);
      if (appId != -1) {
         try {
            String[] selectionArgs = {String.valueOf(appId)};
            cursor = store.queryFirst("app_usage", "c0=?", selectionArgs, (String) null);
            ContentValues values = new ContentValues();
            values.put("c0", Integer.valueOf(appId));
            values.put("c1", Integer.valueOf(usage));
            values.put("c2", Integer.valueOf(0));
            if (cursor != null) {
               values.put("c2", Long.valueOf(cursor.getLong(cursor.getColumnIndex("c2"))));
               store.updateRows("app_usage", "c0=?", selectionArgs, values);
            } else {
               store.insertRow("app_usage", values);
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         store.notifyListeners(false);
      }
   }

   /**
    * Newest last-launch time across all apps, taken from the first row ordered by c2 descending;
    * null when the usage table is empty.
    */
   private synchronized Date getLastUsageDate() {
      Date date = null;
      Cursor cursor = this.database.queryFirst("app_usage", null, null, "c2 DESC");
      if (cursor != null) {
         long time = cursor.getLong(cursor.getColumnIndex("c2"));
         cursor.close();
         date = new Date(time);
      }
      return date;
   }

   @Override
   public final synchronized Date getLastLaunch(String packageName) {
      return this.database.getLastUsed(packageName);
   }

   @Override
   public final synchronized void setLastLaunch(String packageName, Date date) {
      Cursor cursor = null;
      ApplicationControlStore store = this.database;
      int appId = store.getAppId(packageName);
      if (appId != -1) {
         try {
            String[] selectionArgs = {String.valueOf(appId)};
            cursor = store.queryFirst("app_usage", "c0=?", selectionArgs, (String) null);
            ContentValues values = new ContentValues();
            values.put("c0", Integer.valueOf(appId));
            values.put("c1", Integer.valueOf(0));
            values.put("c2", Long.valueOf(date.getTime()));
            if (cursor != null) {
               values.put("c1", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("c1"))));
               store.updateRows("app_usage", "c0=?", selectionArgs, values);
            } else {
               store.insertRow("app_usage", values);
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }
   }

   @Override
   public final synchronized void removePackage(String packageName) {
      if (this.settings.getBoolean(SettingKey.HAS_APP_CONTROL_CONSENT)) {
         DisManager.init();
         if (DisManager.isConnected()) {
            ArrayList<String> removedApps = new ArrayList<>();
            removedApps.add(AppInfo.hashPackageName(packageName));
            DisManager.sync(null, removedApps, null);
         }
      }

      ApplicationControlStore store = this.database;
      int appId = store.getAppId(packageName);
      if (appId != -1) {
         String[] selectionArgs = {String.valueOf(appId)};
         store.deleteRows("app_categories", "c0=?", selectionArgs);
         store.deleteRows("application_list", "ID=?", selectionArgs);
      }
   }

   @Override
   public final synchronized boolean isPackageBlocked(String packageName) {
      ApplicationControlStore store = this.database;
      Cursor cursor = store.queryApplicationList("c0", store.nameCodec.encryptString(packageName));
      boolean notFound = cursor == null;
      if (cursor != null) {
         cursor.close();
      }
      return notFound;
   }

   @Override
   public final synchronized int getTimeLeft() {
      CalendarUtils.refresh();
      TimeLimitSchedule schedule = this.getSchedule(CalendarUtils.getCalendar(this.context).get(Calendar.DAY_OF_WEEK));
      return (schedule != null ? Math.min(schedule.dailyLimit + schedule.adHocTime, 86400000) : 0) - this.getTotalUsage();
   }

   @Override
   public final synchronized boolean isLoaded() {
      return this.settings.getBoolean(SettingKey.MALFUNCTION_STATUS);
   }

   @Override
   public final synchronized void setTimeLimitsEnabled(boolean enable) {
      this.settings.set(SettingKey.MALFUNCTION_STATUS, Boolean.valueOf(enable), boolean.class);
   }

   @Override
   public final boolean isWithinLimits(Calendar calendar) {
      int secondsOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
      for (TimeLimit timeLimit : this.getSchedule(calendar.get(Calendar.DAY_OF_WEEK)).timeLimits) {
         if (secondsOfDay >= timeLimit.start && secondsOfDay <= timeLimit.end) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final int getTimeOfDay(Calendar calendar) {
      // Returns seconds until the next period (bedtime) starts, or -1 if one is active now or none
      // exists within a week.
      if (this.isWithinLimits(calendar)) {
         return -1;
      }

      int today = calendar.get(Calendar.DAY_OF_WEEK);
      int secondsOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
      int offset = 0;
      // Look ahead up to a week for the next period
      days:
      for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
         // DAY_OF_WEEK runs 1 to 7, so today 6 plus offset 3 wraps to day 2.
         int day = today + dayOffset;
         if (day > 7) {
            day -= 7;
         }
         ArrayList<TimeLimit> timeLimits = this.getSchedule(day).timeLimits;
         if (today == day) {
            for (TimeLimit timeLimit : timeLimits) {
               if (timeLimit.start > secondsOfDay) {
                  return timeLimit.start - secondsOfDay;
               }
            }
            // No later period today, so offset becomes the seconds left until midnight. Seen at
            // 80000, a period starting at 3600 tomorrow gives 6400 + 3600 = 10000.
            offset = 86400 - secondsOfDay;
            continue days;
         }
         if (timeLimits.size() > 0) {
            // The first listed period of that day is the one used.
            return timeLimits.get(0).start + offset;
         }
         // A day with no periods adds a full 86400 seconds before the next day is checked.
         offset += 86400;
      }
      return -1;
   }

   @Override
   public final int getDayIndex(Calendar calendar) {
      int end = -1;
      if (this.isWithinLimits(calendar)) {
         int today = calendar.get(Calendar.DAY_OF_WEEK);
         end = -1;
         for (TimeLimit timeLimit : this.getSchedule(today).timeLimits) {
            int secondsOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
            if (secondsOfDay >= timeLimit.start && secondsOfDay <= timeLimit.end) {
               end = timeLimit.end;
               continue;
            }
            // Only periods listed after the active one can extend it, because end is still -1
            // before it.
            end = end >= 0 && end + 1 == timeLimit.start ? timeLimit.end : end;
         }
         // A period lasting until midnight may continue into the next day
         if (end == 86400) {
            // On the next weekday (7 wraps to 1), the first period must start at 0 to continue the
            // run, and later periods chain only by adjacency. The returned end is then a second of
            // the next day, such as 3600.
            for (TimeLimit timeLimit : this.getSchedule(today < 7 ? today + 1 : 1).timeLimits) {
               if (end == 86400 && timeLimit.start != 0) {
                  break;
               }
               if (end == 86400 && timeLimit.start == 0 || end + 1 == timeLimit.start) {
                  end = timeLimit.end;
               }
            }
         }
      }
      return end;
   }

   @Override
   public final int countPackagesWithPolicy(AccessPolicy policy) {
      return this.database.countAppsWithPolicy(policy);
   }
}
