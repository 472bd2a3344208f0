/*
 * An enum with the single constant CURRENT and no fields or methods.
 */
package app.scan;

/**
 * The version of the runtime the app runs on.
 */
public enum RuntimeVersion {
    CURRENT
}
