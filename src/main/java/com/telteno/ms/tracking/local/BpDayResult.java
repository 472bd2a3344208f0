package com.telteno.ms.tracking.local;

/**
 * Browsing protection figures of one day, as counted by LocalStatsManager.
 */
public final class BpDayResult {
    /** Protected browsing sessions started (visits). */
    public int sessionStarts;
    /** Sessions stopped by a block page. */
    public int sessionStops;
}
