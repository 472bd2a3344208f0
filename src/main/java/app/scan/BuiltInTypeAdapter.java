/*
 * Marker interface: AdapterResolver treats adapters implementing it as built-in.
 */
package app.scan;

public interface BuiltInTypeAdapter {
}
