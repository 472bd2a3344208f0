/*
 * Namespace only: it has no instances, and its Kind enum has UNKNOWN as its single constant.
 */
package app.scan;

/**
 * State of an idle-time task (IdleTask.state2).
 */
public final class ScanState {

    private ScanState() {
    }

    /** What the idle task is doing; UNKNOWN until it is set. */
    public enum Kind {
        UNKNOWN
    }
}
