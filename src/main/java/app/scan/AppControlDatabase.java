package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An interface for accessing the application control data store.
 */
public interface AppControlDatabase {

    /**
     * The numeric values are those stored in the data store; a policy is looked up again from its
     * value through fromValue.
     */
    enum AccessPolicy {
        BasedOnCategory(-1),
        BlockAlways(0),
        AllowAlways(1),
        AllowWithTimeLimits(2);

        /**
         * Built once in the static block from values(), so every constant can be looked up by its
         * value.
         */
        private static final SparseArray<AccessPolicy> POLICY_BY_VALUE =
                new SparseArray<>();

        final int value;

        static {
            AccessPolicy[] policies = values();
            for (AccessPolicy policy : policies) {
                POLICY_BY_VALUE.put(policy.value, policy);
            }
        }

        AccessPolicy(int i) {
            this.value = i;
        }

        /**
         * Returns the policy with the given value, or {@link #BasedOnCategory} if there is none.
         */
        public static AccessPolicy fromValue(int i) {
            AccessPolicy policy = POLICY_BY_VALUE.get(i);
            // Unknown stored values fall back to BasedOnCategory instead of failing.
            return policy == null ? BasedOnCategory : policy;
        }
    }

    void setEnabled(boolean enabled);

    /**
     * The context argument is named ignore.
     */
    boolean canControl(Context ignore);

    boolean isEnabled();

    /**
     * Set the detailed blocking information.
     * @param settings A map of setting keys and values.
     */
    void saveSettings(Map<SettingKey, Object> settings);

    /**
     * @return the number of packages that have the given {@link app.scan.AppControlDatabase.AccessPolicy}.
     */
    int countPackagesWithPolicy(AccessPolicy policy);

    /**
     * Clears the stored data; load then reads it again.
     */
    void reset();

    void load();

    boolean isLoaded();

    void flush();

    /**
     * True while there are changes that flush has not yet written.
     */
    boolean isDirty();

    void addListener(BooleanCallback listener);

    /**
     * Remove listener.
     */
    void removeListener(BooleanCallback listener);

    /**
     * The boolean argument selects which package names are returned.
     */
    ArrayList<String> getPackageNamesFiltered(boolean user);

    void setPackageUsage(String packageName, int usage);

    Set<String> getAllPackages();

    /**
     * Setting BasedOnCategory lets the package follow its category policy.
     */
    void setPolicy(String packageName, AccessPolicy policy);

    /**
     * Sets the policies of the given packages.
     */
    void setPolicies(Map<String, AccessPolicy> policies, AccessPolicy defaultPolicy);

    /**
     * The category is passed along with the package name so the result can depend on it.
     */
    AccessPolicy getPolicy(String packageName, String category);

    Set<String> getAllowedPackages();

    /**
     * Add an application to the application control database.
     */
    void addPackage(String packageName);

    /**
     * Removes an package from the application control database.
     */
    void removePackage(String packageName);

    List<String> getPackageNames();
    
    List<PackageInfo> getInstalledPackages();

    /**
     * Sets new ad hoc time.
     * @param newAdHocTime New ad hoc time to set.
     */
    void setAdHocTime(int newAdHocTime);

    /**
     * Gives the blocking state for one package.
     */
    boolean isPackageBlocked(String packageName);

    boolean isConfigured();

    boolean getBooleanSetting(SettingKey setting);

    int getSettingInt(SettingKey setting);

    /**
     * Sets the value for the given setting key.
     * @param settingsKey Setting to set.
     * @param value New value for the setting.
     */
    void setSettingInt(SettingKey settingsKey, int value);

    /**
     * Sets the value for the given setting key.
     * @param settingsKey Setting to set.
     * @param value New value for the setting.
     */
    void setSetting(SettingKey settingsKey, boolean value);

    /**
     * @return a schedule for one day.
     */
    TimeLimitSchedule getSchedule(int day);

    /**
     * Sets schedule information for one day.
     * @param schedule
     */
    void setSchedule(TimeLimitSchedule schedule);

    boolean setBlockNewApps(boolean enabled);

    void setTimeLimitsEnabled(boolean enabled);

    boolean applyFilter(MessageCallback filter);

    boolean hasSetting(MessageCallback toBlock);

    int getTotalUsage();

    int getTimeLeft();

    void setLastLaunch(String packageName, Date launchTime);

    Date getLastLaunch(String packageName);

    int getPackageUsage(String packageName);

    void setForceRefresh(boolean enabled);

    boolean isForceRefreshNeeded();

    /**
     * The given Calendar is checked against the stored schedule.
     */
    boolean isWithinLimits(Calendar rightNow);

    int getTimeOfDay(Calendar time);

    Set<String> getKnownPackages();

    /**
     * Turns a Calendar into the index used for the per-day schedules.
     */
    int getDayIndex(Calendar calendar);

    int getPackageCount();
}
