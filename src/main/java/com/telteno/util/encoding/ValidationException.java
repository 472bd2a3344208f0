/*
 * Checked, and it carries only a message describing the failed check.
 */
package com.telteno.util.encoding;

/**
 * Data that could not be verified after decoding.
 */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
