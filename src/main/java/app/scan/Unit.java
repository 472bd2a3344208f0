/*
 * Exposes one shared Marker instance, UNIT, built through the private constructor.
 */
package app.scan;

public final class Unit {

    public static final class Marker {
        private Marker() {}

        public Marker(byte unused) {
            this();
        }
    }

    public static final Marker UNIT = new Marker();
}
