package com.telteno.ms.tracking;

/**
 * Each event id has its own payload order and types, set by what trackEvent reads; callers must
 * pass arguments in that order.
 */
public interface ITrackingHelper {

    /**
     * For some events, payload contains context object (of TrackableActivity type).
     */
    void trackEvent(int event, Object... payload);

    void setTrackingEnabled(boolean enabled);
}
