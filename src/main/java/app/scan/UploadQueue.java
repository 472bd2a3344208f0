/*
 * Holds a cancel flag and wakes waiters with notifyAll on this object; a caller without its
 * monitor gets an IllegalMonitorStateException.
 */
package app.scan;

/**
 * The monitor an uploading scanner waits on for work; a cancel sets {@link #cancelled} and wakes
 * the waiter so it sees the flag.
 */
public final class UploadQueue {
    /** Set when the user asked to stop; read under this object's lock. */
    public boolean cancelled;

    /** Wakes every thread waiting on this queue. Call with the queue's lock held. */
    public void wakeUp() {
        notifyAll();
    }
}
