package com.telteno.ms.tracking.local;

/**
 * Antivirus figures of one day, as counted by LocalStatsManager.
 */
public final class AvDayResult {
    /** Infections and potentially unwanted apps found. */
    public int infections;
    /** Infections removed. */
    public int removals;
    /** Scans run. */
    public int scans;
}
