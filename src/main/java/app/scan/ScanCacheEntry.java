/*
 * An immutable cache row with two views of the same data: its own fields, and the inherited
 * CacheEntry fields that the constructor copies them into. create builds a row for a scanbox
 * verdict from a relative lifetime instead of an absolute expiry.
 */
package app.scan;

/**
 * A row of the verdict cache (CacheDatabase, table t1): the hash it is keyed by, its absolute
 * expiry time in milliseconds, the result (a reputation version or an engine result code), the
 * detection name, the source that gave it (1 = reputation lookup, 2 = scanbox) and an extra value.
 * It is also the CacheEntry the reputation lookup reads: the key is the service name, the result
 * the version, the name the endpoint, the extra the token and the source the state.
 */
public final class ScanCacheEntry extends CacheEntry {
    /** Source of an entry written by a reputation ("lorsp/fr") lookup. */
    public static final int SOURCE_REPUTATION = 1;
    /** Source of an entry written from a scanbox verdict. */
    public static final int SOURCE_SCANBOX = 2;

    public final String key;
    public final long expires;
    public final int fsoResult;
    public final String infectionName;
    public final int source;
    public final String extra;

    public ScanCacheEntry(String key, long expires, int fsoResult, String infectionName, int source, String extra) {
        this.key = key;
        this.expires = expires;
        this.fsoResult = fsoResult;
        this.infectionName = infectionName;
        this.source = source;
        this.extra = extra;
        // Mirroring into the inherited fields is what lets the same row be read as a CacheEntry.
        // Change both sets together, or the two views will disagree.
        this.serviceName = key;
        this.version = fsoResult;
        this.endpoint = infectionName;
        this.token = extra;
        this.state = source;
    }

    /**
     * An entry for a scanbox verdict of the file with the given SHA-1 that lives for the given
     * number of seconds; the result is the engine's result code.
     */
    public static ScanCacheEntry create(String sha1, int lifetimeSeconds, ScannerService.ScanResult result, String infectionName) {
        // The 1000L makes the product a long, so large lifetimes do not overflow int. For example,
        // 86400 seconds gives now plus 86,400,000 ms, and 3,000,000 seconds gives 3,000,000,000
        // ms, which is beyond int's range.
        long expires = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        // Scanbox entries carry no extra value, so extra and the mirrored token are null.
        return new ScanCacheEntry(sha1, expires, result.code, infectionName, SOURCE_SCANBOX, null);
    }
}
