/*
 * Receives each parsed services response that DoormanHelper fetches.
 */
package com.telteno.ms.doorman;

public interface DoormanHelperListener {

    void onServicesUpdated(DoormanServicesJSON result);

}
