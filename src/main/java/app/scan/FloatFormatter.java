/*
 * A one-method interface, so a lambda can supply the formatting rule.
 */
package app.scan;

/**
 * Turns a float into the text shown for it, such as a number in a list or a chart axis label.
 */
public interface FloatFormatter {
    String format(float value);
}
