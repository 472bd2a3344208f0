/*
 * Keeps the in-memory state of one app package: identifier, version and installer strings, consent
 * flags, a bundle index and many timestamps. It also tracks whether any of that state changed.
 * Every accessor first calls checkOnExecutorThread on the component's executor, so the record is
 * meant to be used from that executor's thread. Each setter ORs a change test into the dirty flag,
 * so the flag stays true through later writes that change nothing, until clearDirty resets it. A
 * caller can apply a batch of updates, read isDirty to learn whether anything differed since the
 * last clearDirty, and then clear it.
 */
package app.scan;

import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The package name is fixed at construction and has no setter, so one instance always describes
 * the same package.
 */
final class AppRecord {
    /**
     * Supplies the executor used for the thread checks and the logger used when the bundle index
     * overflows.
     */
    private final AppComponent component;
    private final String packageName;
    /**
     * Starts false, so a new record reads as unchanged. Any setter that receives a differing value
     * turns it on, and so does every advanceBundleIndex. Only clearDirty turns it off.
     */
    private boolean dirty;
    private long installTime;
    private long lastSessionTime;
    private long sessionCount;
    private long firstSeenTime;
    private long sessionStartTime;
    private long lastPingTime;
    private long lastEventTime;
    private long firstOpenTime;
    private long bundleIndex;
    private long lastReceivedTime;
    private long lastConfigTime;
    private long lastUploadTime;
    private long appInstallTime;

    private long measurementStartTime;
    private long lastLoginTime;
    private long lastActivityTime;

    private String installerPackage;
    private String googleAppId;
    private String appVersion;
    private String appName;
    private boolean measurementEnabled;
    private String gmpAppId;
    private String firebaseInstanceId;
    private String appInstanceId;
    private String pendingToken;
    private String appDisplayName;
    /**
     * Boxed rather than primitive, so null is a third state next to true and false. Changes to it
     * are detected with EqualityUtils.areEqualBooleans instead of a plain comparison.
     */
    private Boolean firebaseConsent;
    /**
     * Holds the copy made in setUserPropertyNames. getUserPropertyNames returns this same list
     * object, not a fresh copy.
     */
    private List<String> userPropertyNames;
    private boolean consentGranted;
    private boolean analyticsEnabled;

    /**
     * A null component or a null or empty package name throws before anything is stored. The
     * thread check runs only after both fields are assigned, so bad arguments fail first.
     */
    AppRecord(AppComponent component, String packageName) {
        Preconditions.checkNotNull(component);
        Preconditions.checkNotEmpty(packageName);
        this.component = component;
        this.packageName = packageName;
        this.component.getExecutor().checkOnExecutorThread();
    }

    public final boolean isDirty() {
        component.getExecutor().checkOnExecutorThread();
        return this.dirty;
    }

    /**
     * Resets only the flag and leaves every field value as it is. A later setter that writes the
     * same values therefore keeps the record clean.
     */
    public final void clearDirty() {
        component.getExecutor().checkOnExecutorThread();
        this.dirty = false;
    }

    public final String getPackageName() {
        component.getExecutor().checkOnExecutorThread();
        return this.packageName;
    }

    public final String getAppName() {
        component.getExecutor().checkOnExecutorThread();
        return this.appName;
    }

    public final void setAppName(String appNameToSet) {
        component.getExecutor().checkOnExecutorThread();
        // Example: with appName "a", writing "a" leaves dirty as it was. Writing "b" sets dirty
        // true, and writing "b" again does not clear it.
        this.dirty |= !EqualityUtils.areEqual(this.appName, appNameToSet);
        this.appName = appNameToSet;
    }

    public final String getGmpAppId() {
        component.getExecutor().checkOnExecutorThread();
        return this.gmpAppId;
    }

    public final void setGmpAppId(String gmpAppIdToSet) {
        component.getExecutor().checkOnExecutorThread();

        // Empty strings are stored as null before the comparison. So moving between null and ""
        // never marks the record dirty, and getGmpAppId never returns an empty string.
        if (TextUtils.isEmpty(gmpAppIdToSet)) {
            gmpAppIdToSet = null;
        }

        this.dirty |= !EqualityUtils.areEqual(this.gmpAppId, gmpAppIdToSet);
        this.gmpAppId = gmpAppIdToSet;
    }

    public final String getFirebaseInstanceId() {
        component.getExecutor().checkOnExecutorThread();
        return this.firebaseInstanceId;
    }

    public final void setFirebaseInstanceId(String firebaseIdToSet) {
        component.getExecutor().checkOnExecutorThread();

        // Same normalization as setGmpAppId: "" is stored as null, so the getter yields either
        // null or a non-empty id.
        if (TextUtils.isEmpty(firebaseIdToSet)) {
            firebaseIdToSet = null;
        }

        this.dirty |= !EqualityUtils.areEqual(this.firebaseInstanceId, firebaseIdToSet);
        this.firebaseInstanceId = firebaseIdToSet;
    }

    public final String getAppVersion() {
        component.getExecutor().checkOnExecutorThread();
        return this.appVersion;
    }

    public final void setAppVersion(String appVersionToSet) {
        component.getExecutor().checkOnExecutorThread();

        // Same empty-to-null rule as the two id setters. An empty version string is recorded as
        // absent.
        if (TextUtils.isEmpty(appVersionToSet)) {
            appVersionToSet = null;
        }

        this.dirty |= !EqualityUtils.areEqual(this.appVersion, appVersionToSet);
        this.appVersion = appVersionToSet;
    }

    public final String getInstallerPackage() {
        component.getExecutor().checkOnExecutorThread();
        return this.installerPackage;
    }

    public final void setInstallerPackage(String installerPackageToSet) {
        component.getExecutor().checkOnExecutorThread();
        // Unlike the gmp id, firebase id and version setters, this one has no empty-to-null step,
        // so "" is stored exactly as given.
        this.dirty |= !EqualityUtils.areEqual(this.installerPackage, installerPackageToSet);
        this.installerPackage = installerPackageToSet;
    }

    public final String getGoogleAppId() {
        component.getExecutor().checkOnExecutorThread();
        return this.googleAppId;
    }

    public final void setGoogleAppId(String googleAppIdToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= !EqualityUtils.areEqual(this.googleAppId, googleAppIdToSet);
        this.googleAppId = googleAppIdToSet;
    }

    public final long getMeasurementStartTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.measurementStartTime;
    }

    public final void setMeasurementStartTime(long measurementStartTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        // Primitive longs are compared with !=, so writing the current value again leaves dirty
        // untouched. The other long and boolean setters below follow the same rule.
        this.dirty |= this.measurementStartTime != measurementStartTimeToSet;
        this.measurementStartTime = measurementStartTimeToSet;
    }

    public final long getInstallTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.installTime;
    }

    public final void setInstallTime(long installTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.installTime != installTimeToSet;
        this.installTime = installTimeToSet;
    }

    public final long getLastActivityTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastActivityTime;
    }

    public final void setLastActivityTime(long lastActivityTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= (this.lastActivityTime != lastActivityTimeToSet);
        this.lastActivityTime = lastActivityTimeToSet;
    }

    public final long getLastLoginTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastLoginTime;
    }

    public final void setLastLoginTime(long lastLoginTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastLoginTime != lastLoginTimeToSet;
        this.lastLoginTime = lastLoginTimeToSet;
    }

    public final long getSessionStartTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.sessionStartTime;
    }

    public final void setSessionStartTime(long sessionStartTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.sessionStartTime != sessionStartTimeToSet;
        this.sessionStartTime = sessionStartTimeToSet;
    }

    public final long getLastPingTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastPingTime;
    }

    public final void setLastPingTime(long lastPingTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastPingTime != lastPingTimeToSet;
        this.lastPingTime = lastPingTimeToSet;
    }

    public final boolean getMeasurementEnabled() {
        component.getExecutor().checkOnExecutorThread();
        return this.measurementEnabled;
    }

    public final void setMeasurementEnabled(boolean measurementEnabledToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.measurementEnabled != measurementEnabledToSet;
        this.measurementEnabled = measurementEnabledToSet;
    }

    public final void setBundleIndex(long bundleIndexToSet) {
        // A negative index throws IllegalArgumentException, and it does so before the thread check
        // runs. Zero and any positive long are accepted, including values above the int range that
        // advanceBundleIndex would wrap.
        Preconditions.checkArgument(bundleIndexToSet >= 0L);
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.bundleIndex != bundleIndexToSet;
        this.bundleIndex = bundleIndexToSet;
    }

    public final long getBundleIndex() {
        component.getExecutor().checkOnExecutorThread();
        return this.bundleIndex;
    }

    public final long getAppInstallTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.appInstallTime;
    }

    public final void setAppInstallTime(long appInstallTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= (this.appInstallTime != appInstallTimeToSet);
        this.appInstallTime = appInstallTimeToSet;
    }

    public final long getLastUploadTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastUploadTime;
    }

    public final void setLastUploadTime(long lastUploadTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastUploadTime != lastUploadTimeToSet;
        this.lastUploadTime = lastUploadTimeToSet;
    }

    /**
     * Moves the index forward by one. Example: 41 becomes 42. From 2147483647 the sum is
     * 2147483648, which passes the limit, so a warning with the sanitized package name is logged
     * and the index becomes 0.
     */
    public final void advanceBundleIndex() {
        component.getExecutor().checkOnExecutorThread();
        long nextIndex = this.bundleIndex;
        long increment = 1L;

        nextIndex += increment;

        // The index wraps back to 0 once it leaves the int range
        if (nextIndex > 2147483647L) {
            this.component.getLogger().getWarnings().log("Bundle index overflow. appId", LogFormat.sanitize(this.packageName));
            nextIndex = 0L;
        }

        // Assigned outright rather than ORed, because the new index always differs from the old
        // one: it is either one higher or reset to 0.
        this.dirty = true;
        this.bundleIndex = nextIndex;
    }

    public final long getSessionCount() {
        component.getExecutor().checkOnExecutorThread();
        return this.sessionCount;
    }

    public final void setSessionCount(long sessionCountToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.sessionCount != sessionCountToSet;
        this.sessionCount = sessionCountToSet;
    }

    public final long getFirstOpenTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.firstOpenTime;
    }

    public final void setFirstOpenTime(long firstOpenTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.firstOpenTime != firstOpenTimeToSet;
        this.firstOpenTime = firstOpenTimeToSet;
    }

    public final long getLastConfigTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastConfigTime;
    }

    public final void setLastConfigTime(long lastConfigTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastConfigTime != lastConfigTimeToSet;
        this.lastConfigTime = lastConfigTimeToSet;
    }

    public final long getLastSessionTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastSessionTime;
    }

    public final void setLastSessionTime(long lastSessionTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastSessionTime != lastSessionTimeToSet;
        this.lastSessionTime = lastSessionTimeToSet;
    }

    public final long getLastEventTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastEventTime;
    }

    public final void setLastEventTime(long lastEventTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastEventTime != lastEventTimeToSet;
        this.lastEventTime = lastEventTimeToSet;
    }

    public final String getAppInstanceId() {
        component.getExecutor().checkOnExecutorThread();
        return this.appInstanceId;
    }

    public final void setAppInstanceId(String appInstanceIdToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= !EqualityUtils.areEqual(this.appInstanceId, appInstanceIdToSet);
        this.appInstanceId = appInstanceIdToSet;
    }

    public final String getAppDisplayName() {
        component.getExecutor().checkOnExecutorThread();
        return this.appDisplayName;
    }

    public final void setAppDisplayName(String appDisplayNameToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= !EqualityUtils.areEqual(this.appDisplayName, appDisplayNameToSet);
        this.appDisplayName = appDisplayNameToSet;
    }

    public final long getFirstSeenTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.firstSeenTime;
    }

    public final void setFirstSeenTime(long firstSeenTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.firstSeenTime != firstSeenTimeToSet;
        this.firstSeenTime = firstSeenTimeToSet;
    }

    public final String getPendingToken() {
        component.getExecutor().checkOnExecutorThread();
        return this.pendingToken;
    }

    // Returns the pending token and clears it
    public final String takePendingToken() {
        component.getExecutor().checkOnExecutorThread();
        String token = this.pendingToken;
        // Clearing goes through setPendingToken rather than assigning the field. Taking a non-null
        // token therefore marks the record dirty, while taking an absent one does not.
        this.setPendingToken(null);
        return token;
    }

    public final void setPendingToken(String pendingTokenToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= !EqualityUtils.areEqual(this.pendingToken, pendingTokenToSet);
        this.pendingToken = pendingTokenToSet;
    }

    public final long getLastReceivedTime() {
        component.getExecutor().checkOnExecutorThread();
        return this.lastReceivedTime;
    }

    public final void setLastReceivedTime(long lastReceivedTimeToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.lastReceivedTime != lastReceivedTimeToSet;
        this.lastReceivedTime = lastReceivedTimeToSet;
    }

    public final boolean getConsentGranted() {
        component.getExecutor().checkOnExecutorThread();
        return this.consentGranted;
    }

    public final void setConsentGranted(boolean consentGrantedToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.consentGranted != consentGrantedToSet;
        this.consentGranted = consentGrantedToSet;
    }

    public final boolean getAnalyticsEnabled() {
        component.getExecutor().checkOnExecutorThread();
        return this.analyticsEnabled;
    }

    public final void setAnalyticsEnabled(boolean analyticsEnabledToSet) {
        component.getExecutor().checkOnExecutorThread();
        this.dirty |= this.analyticsEnabled != analyticsEnabledToSet;
        this.analyticsEnabled = analyticsEnabledToSet;
    }

    public final Boolean getFirebaseConsent() {
        component.getExecutor().checkOnExecutorThread();
        return this.firebaseConsent;
    }

    public final void setFirebaseConsent(Boolean firebaseConsentToSet) {
        component.getExecutor().checkOnExecutorThread();
        // Two nulls compare through areEqualBooleans like any other pair, so setting null again on
        // an unset value does not by itself mark the record dirty.
        this.dirty |= !EqualityUtils.areEqualBooleans(this.firebaseConsent, firebaseConsentToSet);
        this.firebaseConsent = firebaseConsentToSet;
    }

    public final List<String> getUserPropertyNames() {
        component.getExecutor().checkOnExecutorThread();
        return this.userPropertyNames;
    }

    public final void setUserPropertyNames(List<String> userPropertyNamesToSet) {
        component.getExecutor().checkOnExecutorThread();
        // When the lists compare equal, nothing is changed: dirty is not touched, and the
        // previously stored list object is kept even if the argument is a different instance.
        boolean userPropertyCondition = EqualityUtils.areEqual(this.userPropertyNames, userPropertyNamesToSet);

        if (!userPropertyCondition) {
            this.dirty = true;
            if (userPropertyNamesToSet != null) {
                // The stored list is a new ArrayList, so later changes to the caller's list do not
                // reach the record.
                userPropertyNamesToSet = new ArrayList<>(userPropertyNamesToSet);
            } else {
                userPropertyNamesToSet = null;
            }

            this.userPropertyNames = userPropertyNamesToSet;
        }
    }
}
