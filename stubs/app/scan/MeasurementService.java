// Stand-in (not Google's engine): Firebase measurement's service, kept in memory, with only the members the app's measurement tasks call.
package app.scan;

import com.google.android.gms.measurement.internal.zzaq;
import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per app, its consent, its events and its user properties in memory; nothing leaves the
 * device. Its work runs on the caller's thread.
 */
final class MeasurementService {
    private final Map<String, ConsentSettings> consents = new HashMap<>();
    /** Each app's logged events, by package. */
    private final Map<String, List<zzaq>> events = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    /** Packages whose app details were updated, in order. */
    final List<String> updatedApps = new ArrayList<>();
    private final Store store = new Store();
    private final Worker worker = new Worker();
    private final Config config = new Config();
    private final MeasurementLog logger = new MeasurementLog();

    final class Store {
        /** The logged events of an app with the given name and origin (null: any). */
        List<zzaq> queryEvents(String packageName, String name, String origin) {
            List<zzaq> found = new ArrayList<>();
            for (zzaq event : events.getOrDefault(packageName, new ArrayList<>())) {
                if ((name == null || name.equals(event.name)) && (origin == null || origin.equals(event.origin))) {
                    found.add(event);
                }
            }
            return found;
        }

        /** The user property's value under the app, name and origin; null when none is set. */
        Object queryUserProperties(String packageName, String name, String origin) {
            return properties.get(packageName + "/" + name + "/" + origin);
        }
    }

    static final class Worker {
        void checkOnThread() {
        }
    }

    static final class Config {
        boolean isFlagEnabled(ConfigFlags flag) {
            return true;
        }
    }

    static final class MeasurementLog {
        MeasurementLog verbose() {
            return this;
        }

        void logValues(String message, Object first, Object second) {
            android.util.Log.v("Measurement", message + ": " + first + ", " + second);
        }
    }

    void ensureInitialized() {
    }

    void checkReady() {
    }

    Worker getWorker() {
        return worker;
    }

    Config getConfig() {
        return config;
    }

    MeasurementLog logger() {
        return logger;
    }

    Store getStore() {
        return store;
    }

    ConsentSettings getConsent(String packageName) {
        return consents.get(packageName);
    }

    void setConsent(String packageName, ConsentSettings consent) {
        consents.put(packageName, consent);
    }

    void updateApp(zzn request) {
        updatedApps.add(request.ˊ);
    }

    /** Drops what is kept for the app. */
    void resetApp(zzn request) {
        consents.remove(request.ˊ);
        events.remove(request.ˊ);
        properties.keySet().removeIf(key -> key.startsWith(request.ˊ + "/"));
    }

    void processEvent(zzaq event, zzn request) {
        events.computeIfAbsent(request.ˊ, app -> new ArrayList<>()).add(event);
    }

    void saveEventForApp(zzz property, zzn request) {
        properties.put(request.ˊ + "/" + property.name + "/" + property.origin, property.ˏ.ˏ());
    }

    void clearEventForApp(zzz property, zzn request) {
        properties.remove(request.ˊ + "/" + property.name + "/" + property.origin);
    }

    void saveEvent(zzz property) {
        properties.put("/" + property.name + "/" + property.origin, property.ˏ.ˏ());
    }

    void clearEvent(zzz property) {
        properties.remove("/" + property.name + "/" + property.origin);
    }
}
