/*
 * Immutable error record with a message, a type and optional stack-trace details. The throwable
 * constructor always sets the type to OTHER.
 */
package app.scan;

import android.util.Log;

/**
 * An error attached to an analytics event, or sent on its own with AppState.sendError.
 */
public final class ErrorInfo {

    public enum Type {
        OTHER
    }

    public final String message;
    public final Type type;

    /** Stack trace of the throwable the error came from; null when there was none. */
    public final String details;

    public ErrorInfo(String message, Type type) {
        this.message = message;
        this.type = type;
        this.details = null;
    }

    /**
     * The throwable's own message is appended to the reason, and its stack trace kept as details.
     */
    public ErrorInfo(String reason, Throwable throwable) {
        // Throwable.toString gives the class name plus the message. Example: reason "upload" with
        // IOException("timeout") gives "upload: java.io.IOException: timeout".
        this.message = throwable == null ? reason : reason + ": " + throwable;
        this.type = Type.OTHER;
        this.details = throwable == null ? null : Log.getStackTraceString(throwable);
    }
}
