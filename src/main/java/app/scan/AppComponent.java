/*
 * Runs tasks on one executor whose thread factory records the thread it makes, so that
 * Worker.checkOnExecutorThread can tell whether a caller is on that thread. Parts register
 * themselves and report when they have initialized, both under the component's lock. Settings are
 * replaced as a whole through applySettings and kept in a volatile field so that the worker thread
 * sees them.
 */
package app.scan;

import android.os.Bundle;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The component that runs requested tasks, one at a time on its own worker thread, and holds the
 * settings they run with.
 */
public class AppComponent {
    private volatile Thread workerThread;
    /**
     * The factory stores each new thread before returning it; a single-thread executor replaces a
     * thread that died from an exception, and the field then points at the replacement.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(task -> workerThread = new Thread(task, "AppComponent"));
    private final Worker worker = new Worker();
    private final Log log = new Log();

    /** The component's worker thread, as its parts check it. */
    final class Worker {
        /** Parts' state is only touched on the worker thread. */
        void checkOnExecutorThread() {
            // Before the first task has started, workerThread is still null, so every call fails
            // here.
            if (Thread.currentThread() != workerThread) {
                throw new IllegalStateException("Call expected from the worker thread");
            }
        }
    }

    /** The component's log; warnings go to the app's log. */
    static final class Log {
        Log getWarnings() {
            // Warnings and other messages go through the same object.
            return this;
        }

        void log(String message, Object value) {
            // Message and value are joined as "message: value" under the "AppComponent" tag.
            Logger.warn("AppComponent", message + ": " + value);
        }
    }

    Worker getExecutor() {
        return worker;
    }

    Log getLogger() {
        return log;
    }
    /**
     * Volatile, so settings set by applySettings on another thread are seen by tasks on the worker
     * thread.
     */
    private volatile Bundle settings;

    /** Starts the request's task on the component's worker thread; it does not wait for it. */
    static void startTask(AppComponent component, TaskRequest request) {
        // Tasks run one after another in the order they were submitted; this returns before the
        // task runs.
        component.executor.execute(request.task);
    }

    /** Its parts that initialize themselves, and how many of them have. */
    private final java.util.List<InitializableComponent> parts = new java.util.ArrayList<>();
    private int initializedParts;

    /** A part made for this component registers itself. */
    synchronized void register(InitializableComponent part) {
        // Synchronized like onComponentInitialized, so the list and the count change under the
        // same lock.
        parts.add(part);
    }

    /** A registered part has initialized. */
    synchronized void onComponentInitialized() {
        initializedParts++;
    }

    /** Replaces the settings of the component with the given ones. */
    void applySettings(Bundle settings) {
        // The bundle reference is stored as given, not merged with the old settings.
        this.settings = settings;
    }
}
