/*
 * A generic single-step function whose checked exception type is a type parameter.
 */
package app.scan;

/**
 * One step of a repeated computation.
 */
public interface Processor<I, R, E extends Throwable> {
    R process(I input) throws E;
}
