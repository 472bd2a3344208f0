/*
 * Holds the app's persistent settings as one process-wide object built on SettingsBase: each Key
 * has a numeric code and a default value, and the typed setters turn values into strings before
 * passing them to the base class. The constructor hands the default map to the superclass,
 * overrides four defaults under the base lock, and then registers every key. getInstance creates
 * the object lazily; on first creation it also migrates and deletes a legacy settings database.
 * Dates are written through the shared DATE_FORMAT and booleans and numbers through serializer.
 * Password updates that touch several keys use a begin/commit/rollback batch so all of them land
 * together.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import app.scan.CalendarUtils;
import app.scan.SettingsBase;
import app.scan.ValueProvider;
import core.TenantConfig;

public class ApplicationSettings extends SettingsBase<ApplicationSettings.Key> {

    // Each key carries a fixed numeric code
    public enum Key implements ValueProvider {
		/**
		 * Codes are assigned by hand and are not consecutive, so getCode and ordinal() differ from
		 * LAST_ANTIVIRUS_DATABASE_UPDATE_DATE onward (ordinal 4, code 5). Reordering the constants
		 * leaves the codes unchanged, but changing a number breaks the link to anything already
		 * stored under it.
		 */
		ENABLE_BROWSING_PROTECTION(0),
		IS_INITIAL_EULA_ACCEPTED(1),
		NETWORK_TO_USE(2),
		LAST_UPDATE_DATE(3),
		LAST_ANTIVIRUS_DATABASE_UPDATE_DATE(5),
		SCHEDULED_UPDATE_TIME(6),
		SCHEDULED_PROMOTION_TIME(7),
		LONG_SUBSCRIPTION_NUMBER(8),
		PENDING_UPDATE(9),
		SOFTWARE_UPDATE_PACKAGE_PATH(10),
		LAST_FULL_SCAN_DATE(11),
		VIRUS_SCAN_UPON_INSTALLATION(12),
		VIRUS_SCAN_UPON_STORAGE_MOUNTED(13),
		SDCARD_CONTAINS_INFECTIONS(14),
		SCHEDULED_SCAN(15),
		SCAN_FREQUENCY(16),
		SCAN_DAY(17),
		SCAN_TIME(18),
		PROMOTION_MESSAGE_URL_LAUNCHED(21),
		SHARED_MASTER_PASSWORD(22),
		INFECTION_STATUS(23),
		SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST(24),
		REMOTE_SETTING_FILE_VERSION(27),
		SHARED_MASTER_PASSWORD_TYPE(28),
		SHARED_MASTER_PASSWORD_SALT(29),
		FCM_CLIENT_ID(30),
		FCM_REGISTRATION_APP_VERSION(31),
		APP_VERSION(32),
		BROWSER_PLUGIN(33),
		SCAN_STARTED(34),
		EMAIL_ADDRESS(36),		
		TRACKING_ALLOWED(37),
		RATE_AND_REVIEW_REQUEST_STATUS(38),
		IS_BOOT_SCAN_ENABLED(39),
		SAFE_ACTIVATION_CODE(40),
		SAFE_USER_UUID(41),
		EXPIRED_DIALOG_LAST_SHOWN_DATE(42),
		LAST_KNOWN_OS_API_VERSION(43),
		APP_NOTIFICATIONS(44),
		UI_LAUNCHED_ON_EXPIRATION_COUNT(45),
		AV_DATA_USAGE(46),
		SAFE_LICENSE_UUID(47),
		DEPRECATED_BLOCK_NEW_APPS(48),
		PUSH_CLIENT_ID(49),
		WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT(50),
		CCR_CLIENT_UUID(51),
		CCR_CLIENT_PASSWORD(52),
		SCHEDULED_SCAN_PENDING(53),		
		IS_SAFE_USER_PROFILE_TYPE_CHILD(54),
		SAFE_DEVICE_NAME(55),
		SAFE_PROFILE_NAME(56),
		CUSTOM_TERM_ACCEPTANCE(57),
		CONFIGURED_WIFI_NETWORKS_COUNT(58),
		USER_ENABLED_ACCESSIBILITY_ONCE(59),
		HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(60),
		SHOULD_CLEAR_BROWSING_HISTORY(61),
		LAST_COSMOS_SETTINGS_CHECK_DATE(62),
		IS_DEVICE_COMPLIANCE_NOTE_SHOWN(63),
		CONFIGURED_WIFI_NETWORK_SSIDS(64),
		SETTINGS_VERSION(65),
		HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL(66),
		TENANT_ID(67),
		IS_TENANT_ID_PROVISIONING_NEEDED(68),
		CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME(69),
		ACCEPTED_EULA_VERSION(70),
		LATEST_EULA_VERSION(71),
		OPEN_SETTINGS_AFTER_OREO_UPDATE(72),
		BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN(73),
		HUAWEI_ULTRA_BATTERY_SHOWN_TIME(74),
		PREVIOUS_HEART_BEAT(75),
		LOCATION_PERMISSION_SKIPPED(76);
    	
        Key(final int code) {
            this.code = code;
        }

        /**
         * Returns the hand-assigned code rather than the ordinal, so anything that identifies a
         * key through ValueProvider sees the numbers listed above.
         */
        @Override
        public final int getCode() {
            return code;
        }

        private final int code;
    }

    public class ScanFrequency {
    }
    public class UpdateServiceType {
    }
    /**
     * The constructor stores the NETWORK_TO_USE default as this enum's ordinal, so reordering the
     * constants changes what a stored number means.
     */
    public enum NetworkToUseType {
    	ALL_OPERATORS,
    	OWN_OPERATOR_ONLY
    }
    /**
     * Time 0 in milliseconds, used as the "never happened" default for every date key below.
     */
    public static final Date EPOCH_DATE = new Date(0L);

    private static final Date LAST_UPDATE_DATE_DEFAULT = EPOCH_DATE;
    private static final Date LAST_ANTIVIRUS_UPDATE_DATE_DEFAULT = EPOCH_DATE;
    private static final Date SCHEDULED_UPDATE_TIME_DEFAULT = EPOCH_DATE;
    private static final Date SCHEDULED_PROMOTION_TIME_DEFAULT = EPOCH_DATE;
    private static final Date LAST_FULL_SCAN_DATE_DEFAULT = EPOCH_DATE;
    /**
     * Not final, and read only when the singleton is constructed, so its value at that moment
     * fixes the BROWSER_PLUGIN default, stored as an ordinal (NATIVE is 1).
     */
    private static BrowserPluginMode BROWSER_PLUGIN_MODE = BrowserPluginMode.NATIVE;
    public static enum BrowserPluginMode {
    	DISABLED,
    	NATIVE,
    	NOT_SUPPORTED
    }
    
    /**
     * volatile so the unsynchronized first check in getInstance sees a fully published object.
     */
    private static volatile ApplicationSettings INSTANCE = null;
    private ApplicationSettings() {
        // The defaults are filled in by an anonymous HashMap subclass whose instance initializer
        // runs before the map reaches the superclass. Keys such as SHOULD_CLEAR_BROWSING_HISTORY
        // and ACCEPTED_EULA_VERSION get no entry in this map at all, while entries set to null are
        // present with a null value.
        super(MobileSecurityApplication.getContext(), "1a363135-3b50-43d7-af8a-0b2ded4e6cb9", new HashMap<Key, Object>() {{
                    this.put(Key.ENABLE_BROWSING_PROTECTION, false);
                    this.put(Key.PENDING_UPDATE, 0);

                    this.put(Key.IS_INITIAL_EULA_ACCEPTED, false);

                    this.put(Key.NETWORK_TO_USE, NetworkToUseType.OWN_OPERATOR_ONLY);

                    this.put(Key.LAST_UPDATE_DATE, LAST_UPDATE_DATE_DEFAULT);
                    this.put(Key.SCHEDULED_UPDATE_TIME, SCHEDULED_UPDATE_TIME_DEFAULT);
                    this.put(Key.SCHEDULED_PROMOTION_TIME, SCHEDULED_PROMOTION_TIME_DEFAULT);

                    this.put(Key.LONG_SUBSCRIPTION_NUMBER, "");

                    this.put(Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
                    this.put(Key.LAST_FULL_SCAN_DATE, LAST_FULL_SCAN_DATE_DEFAULT);
                    this.put(Key.VIRUS_SCAN_UPON_INSTALLATION, false);
                    this.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);
                    this.put(Key.SDCARD_CONTAINS_INFECTIONS, false);
                    this.put(Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
                    this.put(Key.SHARED_MASTER_PASSWORD, null);
                    this.put(Key.SCHEDULED_SCAN, false);
                    this.put(Key.SCAN_FREQUENCY, 2);
                    this.put(Key.SCAN_DAY, 6);
                    // Computed once, when the singleton is built, so the default scan time is the
                    // clock time (or override time) at that moment.
                    this.put(Key.SCAN_TIME, ApplicationSettings.getScanTime());
                    this.put(Key.INFECTION_STATUS, false);
                    this.put(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, LAST_ANTIVIRUS_UPDATE_DATE_DEFAULT);
                    this.put(Key.REMOTE_SETTING_FILE_VERSION, null);
                    // Stored as an ordinal, so the default type is 0.
                    this.put(Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                    this.put(Key.SHARED_MASTER_PASSWORD_SALT, null);
                    this.put(Key.FCM_CLIENT_ID, null);
                    this.put(Key.FCM_REGISTRATION_APP_VERSION, null);
                    this.put(Key.APP_VERSION, 0);
                    this.put(Key.BROWSER_PLUGIN, BROWSER_PLUGIN_MODE.ordinal());
                    this.put(Key.SCAN_STARTED, false);
                    this.put(Key.EMAIL_ADDRESS, null);
                    this.put(Key.TRACKING_ALLOWED, false);
                    this.put(Key.RATE_AND_REVIEW_REQUEST_STATUS, 0);
                    this.put(Key.IS_BOOT_SCAN_ENABLED, false);
                    this.put(Key.SAFE_ACTIVATION_CODE, null);
                    this.put(Key.SAFE_USER_UUID, null);
                    this.put(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, EPOCH_DATE);
                    // Defaults to the SDK level of the running system, so it matches the current
                    // version until a value is stored.
                    this.put(Key.LAST_KNOWN_OS_API_VERSION, Build.VERSION.SDK_INT);
                    this.put(Key.APP_NOTIFICATIONS, FsmsNotification.getDefaultNotifications());
                    this.put(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
                    this.put(Key.AV_DATA_USAGE, 0);
                    this.put(Key.SAFE_LICENSE_UUID, null);
                    this.put(Key.DEPRECATED_BLOCK_NEW_APPS, true);
                    this.put(Key.PUSH_CLIENT_ID, null);
                    this.put(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT, 0);
                    this.put(Key.CCR_CLIENT_UUID, null);
                    this.put(Key.CCR_CLIENT_PASSWORD, null);
                    this.put(Key.SCHEDULED_SCAN_PENDING, false);
                    this.put(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
                    this.put(Key.SAFE_DEVICE_NAME, null);
                    this.put(Key.SAFE_PROFILE_NAME, null);
                    this.put(Key.CUSTOM_TERM_ACCEPTANCE, true);
                    this.put(Key.LAST_COSMOS_SETTINGS_CHECK_DATE, EPOCH_DATE);
                    this.put(Key.SETTINGS_VERSION, 1);
                    TenantConfig.getInstance();
                    this.put(Key.TENANT_ID, "YOUR_TENANT_ID");
                    TenantConfig.getInstance();
                    this.put(Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
                    this.put(Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, EPOCH_DATE);
                    this.put(Key.HUAWEI_ULTRA_BATTERY_SHOWN_TIME, 0L);
                    this.put(Key.PREVIOUS_HEART_BEAT, -1L);
                    this.put(Key.LOCATION_PERMISSION_SKIPPED, false);
                }});
        MobileSecurityApplication.getContext();
        // Override some of the defaults given above
        synchronized (lock) {
            // This replaces the enum value put above with an int, so the effective default is the
            // number 0 (ALL_OPERATORS) and not an enum object. Each write to defaultValues is made
            // under the base class's lock.
            defaultValues.put(Key.NETWORK_TO_USE, NetworkToUseType.ALL_OPERATORS.ordinal());
        }
        synchronized (lock) {
            defaultValues.put(Key.ENABLE_BROWSING_PROTECTION, true);
        }
        synchronized (lock) {
            defaultValues.put(Key.VIRUS_SCAN_UPON_INSTALLATION, true);
        }
        synchronized (lock) {
            defaultValues.put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, true);
        }
        // Runs last, after the four overrides, so every key is registered against its final
        // default.
        registerKeys(Key.values());
    }

    /**
     * Uses double-checked locking on the class: only the first caller that finds INSTANCE null
     * builds the object, and later callers skip the lock.
     */
    public static ApplicationSettings getInstance() {
        if (INSTANCE == null) {
            synchronized (ApplicationSettings.class) {
                if (INSTANCE == null) {
                    // INSTANCE is assigned before migration, so a getInstance call reached from
                    // migrateSettings on this thread returns this object instead of building a
                    // second one.
                    INSTANCE = new ApplicationSettings();
                    Context appContext = MobileSecurityApplication.getContext();
                    // Migrate from the legacy settings database and remove it
                    if (Arrays.asList(appContext.databaseList()).contains("FsmsSettings.db")) {
                        // The legacy database is read, closed and then deleted, so later starts no
                        // longer find it and skip the migration.
                        final OldApplicationSettings oldAppSettings = OldApplicationSettings.getInstance();
                        oldAppSettings.migrateSettings();
                        oldAppSettings.close();
                        appContext.deleteDatabase("FsmsSettings.db");
                    }
                }
            }
        }
        return INSTANCE;
    }

    public final void setLastFullScanDate(Date date) {
        // A null date stores null. Otherwise the date is formatted as text, the same as the other
        // date setters below.
        super.setString(Key.LAST_FULL_SCAN_DATE, (date != null) ? SettingsBase.DATE_FORMAT.get().format(date) : null);
    }

    public final void setPendingUpdate(int pendingUpdate) {
        super.setString(Key.PENDING_UPDATE, serializer.serialize(pendingUpdate, int.class));
    }

    /**
     * Only ever writes true; no method here sets the flag back to false.
     */
    public final void setInitialEulaAccepted() {
        super.setString(Key.IS_INITIAL_EULA_ACCEPTED, serializer.serialize(true, boolean.class));
    }

    public final void setLastUpdateDate(Date updateDate) {
        super.setString(Key.LAST_UPDATE_DATE, (updateDate != null) ? SettingsBase.DATE_FORMAT.get().format(updateDate) : null);
    }

    public final void setScheduledUpdateTime(Date scheduledUpdateTime) {
        super.setString(
                Key.SCHEDULED_UPDATE_TIME,
                (scheduledUpdateTime != null) ? SettingsBase.DATE_FORMAT.get().format(scheduledUpdateTime) : null);
    }

    public final void setScheduledPromotionTime(Date scheduledPromotionTime) {
        super.setString(Key.SCHEDULED_PROMOTION_TIME, SettingsBase.DATE_FORMAT.get().format(scheduledPromotionTime));
    }

    public final void setRemoteSettingFileVersion(String remoteSettingFileVersion) {
        super.setString(Key.REMOTE_SETTING_FILE_VERSION, remoteSettingFileVersion);
    }

    public final void setSoftwareUpdatePackagePath(String softwareUpdatePackagePath) {
        super.setString(Key.SOFTWARE_UPDATE_PACKAGE_PATH, softwareUpdatePackagePath);
    }

    public final void setPromotionMessageUrlLaunched(final boolean promotionMessageUrlLaunched) {
        super.setString(Key.PROMOTION_MESSAGE_URL_LAUNCHED, serializer.serialize(promotionMessageUrlLaunched, boolean.class));
    }

    /**
     * Package-private and used for the remote-settings password format. The password, salt and
     * type are written in one batch. If any put or the commit throws, the batch is rolled back and
     * false is returned, leaving the old values in place.
     */
    final boolean setSharedMasterPassword(String password, String salt) {
        boolean result = false;
        beginBatch();
        try {
            put(Key.SHARED_MASTER_PASSWORD, password);
            put(Key.SHARED_MASTER_PASSWORD_SALT, salt);
            put(Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
            commitBatch();
            result = true;
        } catch (Exception e) {
            rollbackBatch();
        }
        return result;
    }
    
    /**
     * Persisted by ordinal (DEFAULT 0, REMOTE_SETTINGS_FORMAT 1), so the constants must keep their
     * order.
     */
    enum SharedPasswordType {
        PASSWORD_TYPE_DEFAULT, PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT;

    }

    /**
     * Formats a time as 24-hour "HH:mm". An overrideTime of -1000 marks "no override" and the
     * current clock is used instead; a wall time of 14:05 therefore gives "14:05".
     */
    public static String getScanTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        CalendarUtils timeProvider = CalendarUtils.getInstance();
        // Fall back to the device clock when no time is available
        return format.format(timeProvider.overrideTime != -1000L ? new Date(timeProvider.overrideTime) : new Date());
    }

    public final void setInfectionStatus(boolean result) {
        super.setString(Key.INFECTION_STATUS, serializer.serialize(result, boolean.class));
    }

    public final void clearFcmClientId() {
        // Clearing means storing a null string; the cast picks the String overload of setString.
        super.setString(Key.FCM_CLIENT_ID, (String) null);
    }

    public final void clearFcmRegistrationAppVersion() {
        super.setString(Key.FCM_REGISTRATION_APP_VERSION, (String) null);
    }
    
    public final void setHuaweiUltraBatteryShownTime(long huaweiUltraBatteryShownTime) {
        // The long value is serialized to text like the other numeric setters, with 0 as the
        // default until the first call.
        super.setString(Key.HUAWEI_ULTRA_BATTERY_SHOWN_TIME, serializer.serialize(huaweiUltraBatteryShownTime, long.class));
    }

    /** The type of the saved Wi-Fi network names, as WifiStateController reads them. */
    public static class SavedNetworksType extends TypeToken<HashSet<String>> {
       private ApplicationSettings settings;

       public SavedNetworksType(ApplicationSettings settings) {
          this.settings = settings;
       }
    }

    /** The type of the saved Wi-Fi network names, as WifiStateController writes them. */
    public static class UpdatedNetworksType extends TypeToken<HashSet<String>> {
       private ApplicationSettings settings;

       public UpdatedNetworksType(ApplicationSettings settings) {
          this.settings = settings;
       }
    }
}
