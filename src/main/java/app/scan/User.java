/*
 * Mutable holder of the id that UserTask writes into the event state.
 */
package app.scan;

/** The user the analytics events are sent for. */
public class User {
    public String id;
}
