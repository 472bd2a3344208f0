/*
 * A plain mutable record whose fields are all public and read and written directly.
 */
package app.scan;

/**
 * A cached reputation entry of one hash: the service that answered, its version, endpoint and
 * token, and its state (2 means enabled).
 */
public class CacheEntry {
    public String serviceName;
    public int version;
    public String endpoint;
    public String token;
    public int state;
}
