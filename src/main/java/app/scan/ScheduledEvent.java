/*
 * A marker event with no data; the private constructor leaves create() as the only way to make
 * one.
 */
package app.scan;

/**
 * Posted on the EventBus when an update has been scheduled.
 */
public final class ScheduledEvent {

    private ScheduledEvent() {
    }

    public static ScheduledEvent create() {
        return new ScheduledEvent();
    }
}
