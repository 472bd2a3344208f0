// Stand-in (not Google's class): Play services' client event manager, under the name the first commit's GMS client code uses.
package app.scan;

/** Holds the type a client implements to take part in connection events. */
public final class ClientEventManager {
    private ClientEventManager() {
    }

    /** The state of a client that connection events are given to. */
    public interface ClientState {
    }
}
