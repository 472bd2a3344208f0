/*
 * Declares only the nested Task callback, whose run takes no arguments and returns an Object.
 */
package app.scan;

/**
 * Runs the work of the event sync: the tasks that read and change the EventStore, and the retries
 * of an upload attempt.
 */
public interface Work {

    /**
     * One piece of work; its result is the value it returns, or null when it has none.
     */
    interface Task {
        Object run();
    }
}
