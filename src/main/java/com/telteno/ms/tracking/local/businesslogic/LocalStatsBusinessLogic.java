/*
 * Contract for a local statistics component: an activity check and a stats reset.
 */
package com.telteno.ms.tracking.local.businesslogic;

public interface LocalStatsBusinessLogic {
    public boolean isActive();
    void resetStats();
}
