/*
 * Runs the StartAppRun scenario through JUnit, prints the stack trace of each failure to standard
 * error, and exits with 0 when every test passed or 1 otherwise.
 */
package com.telteno.ms;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: starts the app as Android would, under Robolectric (see README).
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.telteno.ms.StartApp
 */
public final class StartApp {
    private StartApp() {
    }

    public static void main(String[] args) {
        // Set before JUnit starts so Robolectric loads the plain Android jars rather than
        // preinstrumented ones for this run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartAppRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread keeps the JVM alive: end it here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
