package app.scan;

/**
 * The outcome of a one-shot background task: it is completed once, with a result or an
 * exception; later completions are ignored.
 */
public final class TaskSource {
    private boolean complete;
    private Object result;
    private Exception exception;

    /** Completes the task with a result. Returns false if it was already complete. */
    public synchronized boolean setResult(Object result) {
        if (complete) {
            return false;
        }
        this.result = result;
        complete = true;
        return true;
    }

    /** Completes the task with a failure. Returns false if it was already complete. */
    public synchronized boolean setException(Exception exception) {
        if (complete) {
            return false;
        }
        this.exception = exception;
        complete = true;
        return true;
    }
}
