/*
 * Declares one string-to-string transformation for implementations to supply.
 */
package app.scan;

/**
 * Turns one string into another (FeatureChecks).
 */
public interface StringProcessor {
    String transform(String value);
}
