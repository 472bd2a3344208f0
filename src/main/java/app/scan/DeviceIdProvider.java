/*
 * Immutable holder of one token string; toString returns the raw value, so it can be concatenated
 * as is.
 */
package app.scan;

/**
 * A token the token server gave (TokenRequest.fetchToken): the body of its reply.
 */
public final class DeviceIdProvider {
    public final String value;

    public DeviceIdProvider(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
