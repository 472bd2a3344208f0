/*
 * Turns an NRS lookup response into a URL verdict, passes it to an NrsResponseReceiver, and offers
 * static helpers that inspect packages, running tasks and services and report the device's power
 * state. parseAndDispatchRules reads the "u1" object of the JSON response, converts its "c" map
 * into categories, scores them against a JSON rule configuration through evaluateRuleSets, and
 * sends the resulting tuple to the receiver while returning a cache entry with an expiry. Empty or
 * unparsable responses go through dispatchResponse with flag 16 instead of flag 1. Actions rank
 * from 0 to 3 (unknown, SHOW, BLOCK, STOP) and the highest matched one wins.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.OrspNrsTuple;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NrsQueryHandler {
    public String sourceUrl;
    /**
     * Both parseAndDispatchRules and dispatchResponse call this without a null check, so it must
     * be set before either runs.
     */
    public NrsResponseReceiver responseReceiver;

    public NrsQueryHandler() {
    }

    /**
     * Tries the component as a receiver, then an activity, then a service, and finally searches
     * the content providers of this app's uid under its package name and its ":web" process name,
     * matching by class name only; false when none of these finds it.
     */
    public static boolean isComponentEnabled(Context context, PackageManager packageManager, ComponentName componentName) {
        boolean enabled = false;

        try {
            enabled = packageManager.getReceiverInfo(componentName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                enabled = packageManager.getActivityInfo(componentName, 0).enabled;
            } catch (PackageManager.NameNotFoundException e1) {
                try {
                    enabled = packageManager.getServiceInfo(componentName, 0).enabled;
                } catch (PackageManager.NameNotFoundException e2) {

                    List<ProviderInfo> mainProviders = packageManager.queryContentProviders(context.getPackageName(), context.getApplicationInfo().uid, 0);
                    List<ProviderInfo> webProviders = packageManager.queryContentProviders(context.getPackageName() + ":web", context.getApplicationInfo().uid, 0);
                    List<ProviderInfo> providers = new ArrayList<>();
                    if (mainProviders != null) {
                        providers.addAll(mainProviders);
                    }

                    if (webProviders != null) {
                        providers.addAll(webProviders);
                    }


                    // With no providers at all, or no provider of that class name, enabled keeps
                    // its initial false.
                    if (!providers.isEmpty()) {
                        Iterator<ProviderInfo> iterator = providers.iterator();

                        while(iterator.hasNext()) {
                            ProviderInfo provider = (ProviderInfo)iterator.next();
                            if (provider.name.equals(componentName.getClassName())) {
                                enabled = provider.enabled;
                                break;
                            }
                        }
                    } else {
                        Object[] logArgs = new Object[]{componentName.getClassName()};
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * Only the success of the lookup matters; the returned info is discarded.
     */
    public static boolean hasActivity(PackageManager packageManager, ComponentName componentName) {
        boolean exists = false;

        try {
            packageManager.getActivityInfo(componentName, 0);
            exists = true;
        } catch (PackageManager.NameNotFoundException e) {
            exists = false;
        }

        return exists;
    }

    /**
     * Only the first running task is read. getRunningTasks is called once, so the package and the
     * class come from the same snapshot.
     */
    public static ComponentName getTopActivity(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // Null when the task list is empty or its first task has no top activity.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        String className = tasks.get(0).topActivity.getClassName();
        ComponentName topActivity;
        if (packageName != null && className != null) {
            topActivity = new ComponentName(packageName, className);
        } else {
            topActivity = null;
        }

        return topActivity;
    }

    /**
     * Keeps only resolved activities whose packages carry the system or updated-system flag, and
     * returns null rather than an empty list when none qualify.
     */
    public static List<ComponentName> getSystemComponents(PackageManager packageManager, List<ResolveInfo> resolveInfos) {
        ArrayList<ComponentName> components = new ArrayList<>();
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();

        while(iterator.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
            // Each ResolveInfo must come from an activity query, since activityInfo is
            // dereferenced without a check.
            String packageName = resolveInfo.activityInfo.packageName;

            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                // Only system apps and updated system apps are kept
                if ((applicationInfo.flags & 1) != 0 || (applicationInfo.flags & 128) != 0) {
                    components.add(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found by the time of this lookup is skipped.
                ;
            }
        }

        if (components.size() <= 0) {
            components = null;
        }

        return components;
    }

    public static boolean isServiceRunning(Context context, Class<?> clazz) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // 2147483647 is Integer.MAX_VALUE, so all running services the caller can see are
            // listed; the match is by class name only, so a class of the same name in another
            // package also counts.
            Iterator<ActivityManager.RunningServiceInfo> iterator = activityManager.getRunningServices(2147483647).iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                if (clazz.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * From API 23 on, gathers background restriction, app standby bucket, power-save, device-idle
     * and interactive states, the battery-optimization exemption of one hard-coded package and the
     * battery level (property 4, BatteryManager.BATTERY_PROPERTY_CAPACITY), then sends them with
     * source as tracking event 70.
     */
    @TargetApi(23)
    public static void trackPowerState(Context context, String source) {
        if (Build.VERSION.SDK_INT >= 23) {

            UsageStatsManager usageStats = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            BatteryManager batteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            // Any exception in this block, such as a missing system service or failed reflection,
            // cancels the event without a trace.
            try {
                boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ResultReceiver.ReceiverUtils.Companion.isBackgroundRestricted((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)) : false;
                Number standbyBucket;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Looked up reflectively because the method only exists from API 28 on
                    Method getBucketMethod = usageStats.getClass().getMethod("getAppStandbyBucket");
                    Object bucket = getBucketMethod.invoke(usageStats);
                    // A result that is not an Integer becomes null, so intValue below throws and
                    // the outer catch drops the event.
                    standbyBucket = (Integer) (!(bucket instanceof Integer) ? null : bucket);
                } else {
                    // Below API 28 the bucket is reported as 0.
                    standbyBucket = 0;
                }
                int bucketValue = standbyBucket.intValue();
                boolean powerSaveMode = powerManager.isPowerSaveMode();
                boolean deviceIdleMode = powerManager.isDeviceIdleMode();
                boolean interactive = powerManager.isInteractive();
                boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations("com.telteno.ms.frontier.sa2");
                int batteryCapacity = batteryManager.getIntProperty(4);
                TrackingHelper.getInstance().trackEvent(70,
                        restricted,
                        bucketValue,
                        powerSaveMode,
                        deviceIdleMode,
                        interactive,
                        batteryCapacity,
                        ignoringBatteryOptimizations,
                        source
                        );

            } catch (Exception e) {}
        }
    }

    /**
     * Flag 4096 is PackageManager.GET_PERMISSIONS, which fills requestedPermissions; names are
     * compared ignoring case, and a missing package or one requesting no permissions gives false.
     */
    public static boolean hasRequestedPermission(Context context, String packageName, String permission) {
        boolean requested = false;
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 4096);
            if (packageInfo.requestedPermissions != null) {
                String[] requestedPermissions = packageInfo.requestedPermissions;
                int count = requestedPermissions.length;

                int index;
                for(index = 0; index < count; ++index) {
                    String requestedPermission = requestedPermissions[index];
                    if (requestedPermission.equalsIgnoreCase(permission)) {
                        requested = true;
                        return requested;
                    }
                }

                requested = false;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return requested;
    }

    public NrsQueryHandler(String sourceUrl, NrsResponseReceiver responseReceiver) {
        this.sourceUrl = sourceUrl;
        this.responseReceiver = responseReceiver;
    }

    /**
     * Returns the cache entry only when the response parses; otherwise the raw response is
     * forwarded by dispatchResponse and null is returned.
     */
    public final NrsCacheEntry parseAndDispatchRules(String domain, String cacheKey, String originalResponse, String ruleConfig) {
        NrsCacheEntry result = null;
        // A null or empty response sends a flag-16 tuple with a null array to the receiver.
        if (!TextUtils.isEmpty(originalResponse)) {
            Object[] logArgs = new Object[]{originalResponse, ruleConfig};

            try {
                JSONObject root = new JSONObject(originalResponse);
                JSONObject urlInfo = root.getJSONObject("u1");
                JSONObject categories = urlInfo.getJSONObject("c");

                OrspNrsTuple orspNrsTuple = new OrspNrsTuple();
                // The parsed path sets flag 1, while dispatchResponse sets flag 16.
                orspNrsTuple.flags |= 1;
                orspNrsTuple.cats = parseCategories(categories);

                // evaluateRuleSets may add an "unknown" key to categories, but only after
                // parseCategories has copied them, so the tuple's cats never include it.
                orspNrsTuple.action = evaluateRuleSets(ruleConfig, categories);
                orspNrsTuple.domain = domain;
                // Example: a "ttl" of "60000" makes the entry expire 60000 ms after now; without
                // "ttl" the expiry stays 0. A non-numeric value throws NumberFormatException,
                // which is not caught here.
                long expiry = 0L;
                if (urlInfo.has("ttl")) {
                    expiry = Long.parseLong(urlInfo.getString("ttl").trim()) + System.currentTimeMillis();
                }

                // The entry is built before the receiver is called, so it is still returned when
                // the receiver throws RemoteException.
                result = new NrsCacheEntry(cacheKey, orspNrsTuple.action, expiry);

                try {
                    this.responseReceiver.QueryNrsResponseReceived(orspNrsTuple, new String[]{originalResponse});
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.dispatchResponse(originalResponse);
            }
        } else {
            this.dispatchResponse((String)null);
        }

        return result;
    }

    /**
     * Null for an empty object; otherwise one category per key in the object's iteration order,
     * each value read as an int.
     */
    private static OrspNrsCategory[] parseCategories(JSONObject categoryObject) throws JSONException {
        OrspNrsCategory[] categories = null;
        if (categoryObject.length() != 0) {
            categories = new OrspNrsCategory[categoryObject.length()];
            int index = 0;

            Iterator<String> keys = categoryObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                OrspNrsCategory category = new OrspNrsCategory();
                category.name = key;
                category.value = categoryObject.getInt(key);
                categories[index] = category;
                index++;
            }
        }

        return categories;
    }

    /**
     * A null configuration gives 0. Otherwise the action starts at default_action and rises to the
     * action of any rule set whose rules all hold. Example: categories {"adult":80}, default SHOW
     * (1) and a set with rule adult >= 70 and action BLOCK: the rule holds and 2 > 1, so 2 is
     * returned.
     */
    private static int evaluateRuleSets(String ruleStr, JSONObject categories) throws JSONException {
        int action = 0;
        if (ruleStr != null) {

            JSONObject rules = new JSONObject(ruleStr);

            action = parseAction(rules.getString("default_action"));
            JSONArray ruleSets = rules.getJSONArray("rule_sets");
            if (ruleSets != null) {

                // Runs before the loop so that rules naming "unknown" can match responses that
                // carry only safe-type keys.
                markUnknownCategory(categories);
                // Stops early once the strongest action has been reached
                for(int setIndex = 0; setIndex < ruleSets.length() && action != 3; ++setIndex) {

                    JSONObject ruleSet = ruleSets.getJSONObject(setIndex);

                    JSONArray ruleList = ruleSet.getJSONArray("rules");

                    if (ruleList != null) {
                        boolean allMatched = true;
                        // The inner loop stops at the first failing rule; a set with an empty rule
                        // list counts as matched.
                        for(int ruleIndex = 0; ruleIndex < ruleList.length() && allMatched; ++ruleIndex) {

                            JSONObject rule = ruleList.getJSONObject(ruleIndex);
                            String categoryId = rule.getString("id");

                            if (categories.has(categoryId)) {
                                int categoryValue = categories.getInt(categoryId);
                                String operator = rule.getString("op").trim();
                                int ruleValue = rule.getInt("value");
                                boolean matched;
                                if ("=".equals(operator)) {
                                    matched = (categoryValue == ruleValue);
                                } else if (">=".equals(operator)) {
                                    matched = (categoryValue >= ruleValue);
                                } else if (">".equals(operator)) {
                                    matched = (categoryValue > ruleValue);
                                } else if ("<=".equals(operator)) {
                                    matched = (categoryValue <= ruleValue);
                                }  else if ("<".equals(operator)) {
                                    matched = (categoryValue < ruleValue);
                                } else {
                                    matched = false;
                                }

                                allMatched &= matched;
                                Object[] ruleLogArgs = new Object[]{categoryId, matched};
                            } else {
                                Object[] missingLogArgs = new Object[]{categoryId};
                                // A rule naming a category absent from the response fails its set.
                                allMatched = false;
                            }
                        }

                        if (allMatched) {
                            int parseAction = parseAction(ruleSet.getString("action"));
                            // A matched set can only raise the action, never lower it below the
                            // default or an earlier match.
                            if (parseAction > action) {
                                action = parseAction;
                            }
                        }
                    }
                }

                Object[] resultLogArgs = new Object[]{action};
            }
        }

        return action;
    }

    /**
     * Adds "unknown" with value 100 only when every key contains "safe", or when there are no
     * keys. Example: {"safe_search":50} gains "unknown":100, while {"news":10} is left as is.
     */
    private static void markUnknownCategory(JSONObject categories) {
        boolean hasUnsafeCategory = false;


        Iterator<String> keys = categories.keys();

        while(keys.hasNext()) {
            String key = (String)keys.next();
            if (!key.contains("safe")) {
                hasUnsafeCategory = true;
                Object[] logArgs = new Object[]{key};
                break;
            }
        }

        if (!hasUnsafeCategory) {
            try {
                categories.put("unknown", 100);
            } catch (JSONException e) {
                ;
            }
        }

    }

    /**
     * Sends an otherwise empty tuple with flag 16; a null response sends a null array instead of a
     * one-element one.
     */
    public final void dispatchResponse(String originalResponse) {
        OrspNrsTuple tuple = new OrspNrsTuple();
        tuple.flags |= 16;

        try {
            this.responseReceiver.QueryNrsResponseReceived(tuple, originalResponse == null ? null : new String[]{originalResponse});
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive; any other name, including null, maps to 0. Example: "block" gives 2, and
     * "STOP" gives 3, which ends the loop in evaluateRuleSets.
     */
    private static int parseAction(String actionName) {
        int action = 0;
        if ("SHOW".equalsIgnoreCase(actionName)) {
            action = 1;
        } else if ("BLOCK".equalsIgnoreCase(actionName)) {
            action = 2;
        } else if ("STOP".equalsIgnoreCase(actionName)) {
            action = 3;
        }

        return action;
    }
}
