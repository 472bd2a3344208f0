/*
 * Declares a no-argument run callback; inside this package it shadows java.lang.Runnable.
 */
package app.scan;

public interface Runnable {

    void run();
}
