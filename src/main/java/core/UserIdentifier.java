/*
 * Wraps one immutable id string, assigned once in the constructor and never checked for null.
 */
package core;

/**
 * The identity under which analytics events of this installation are reported (the installation
 * id the UPS service hands out).
 */
public final class UserIdentifier {

    public final String id;

    public UserIdentifier(String id) {
        this.id = id;
    }
}
