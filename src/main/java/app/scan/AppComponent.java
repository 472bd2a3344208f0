package app.scan;

import android.os.Bundle;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The component that runs requested tasks, one at a time on its own worker thread, and holds the
 * settings they run with.
 */
public class AppComponent {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private volatile Bundle settings;

    /** Starts the request's task on the component's worker thread; it does not wait for it. */
    static void startTask(AppComponent component, TaskRequest request) {
        component.executor.execute(request.task);
    }

    /** Its parts that initialize themselves, and how many of them have. */
    private final java.util.List<InitializableComponent> parts = new java.util.ArrayList<>();
    private int initializedParts;

    /** A part made for this component registers itself. */
    synchronized void register(InitializableComponent part) {
        parts.add(part);
    }

    /** A registered part has initialized. */
    synchronized void onComponentInitialized() {
        initializedParts++;
    }

    /** Replaces the settings of the component with the given ones. */
    void applySettings(Bundle settings) {
        this.settings = settings;
    }
}
