/*
 * Immutable value holder: the constructor takes four numbers, and the public final fields expose
 * them unchanged.
 */
package com.telteno.ms.engine;

/**
 * What changed since the app last ran: the Android API level and the app version code, each
 * before and now. A previous app version of 0 means none was recorded, that is a fresh install.
 * The steps of UpgradeInformationHandler read it to decide what to migrate.
 */
public final class UpgradeInformation {
    public final int previousOsApi;
    public final int currentOsApi;
    public final int previousAppVersion;
    public final int currentAppVersion;

    /**
     * All four arguments share one type, so swapping two of them still compiles. The order must be
     * previous OS API, current OS API, previous app version, then current app version.
     */
    public UpgradeInformation(int previousOsApi, int currentOsApi, int previousAppVersion, int currentAppVersion) {
        this.previousOsApi = previousOsApi;
        this.currentOsApi = currentOsApi;
        this.previousAppVersion = previousAppVersion;
        this.currentAppVersion = currentAppVersion;
    }
}
