/*
 * Checked exception that carries only a message, for parental-control time values that fail
 * validation or parsing.
 */
package com.telteno.applicationcontrol;

/**
 * Thrown when a parental-control time value (a day, a time range or a limit) is out of range or
 * cannot be parsed.
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
