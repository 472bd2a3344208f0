/*
 * Drives a stepwise loop: each input and its result yield the next input, until null ends the
 * loop.
 */
package app.scan;

/**
 * Gives the input of the next step from the last input and its result, or null to stop.
 */
public interface NextInputProvider<I, R> {
    I nextInput(I input, R result);
}
