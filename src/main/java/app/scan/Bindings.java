/*
 * Groups the event sync's factory types; the class itself is never instantiated.
 */
package app.scan;

/**
 * The bindings of the event sync: the factories that build its parts from their providers.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * Builds an instance of T on each get(), from the providers it was given.
     */
    public interface InstanceFactory<T> {
        Object get();
    }
}
