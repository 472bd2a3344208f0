/*
 * Immutable: all three fields are final and set only by the constructor, which checks none of
 * them.
 */
package app.scan;

/**
 * A cached web-reputation verdict: the cache key of the queried address, the action found for it
 * (0 none, 1 SHOW, 2 BLOCK, 3 STOP) and the time in milliseconds when it expires (0 for never).
 */
public final class NrsCacheEntry {
    public final String key;
    public final int value;
    public final long expires;

    public NrsCacheEntry(String key, int value, long expires) {
        this.key = key;
        this.value = value;
        this.expires = expires;
    }
}
