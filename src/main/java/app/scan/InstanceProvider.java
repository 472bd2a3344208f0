/*
 * Declares a generic supplier whose get returns an instance of T.
 */
package app.scan;

/**
 * Supplies an instance of a type on each get(); whether the instance is shared or new is up to the
 * provider.
 */
public interface InstanceProvider<T> {
    T get();
}
