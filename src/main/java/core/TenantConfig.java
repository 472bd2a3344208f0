/*
 * Holds one eagerly created instance behind a private constructor, so getInstance always returns
 * the same object.
 */
package core;

/**
 * The tenant's configuration; its defaults are the ones ApplicationSettings stores.
 */
public final class TenantConfig {
    private static final TenantConfig INSTANCE = new TenantConfig();

    private TenantConfig() {
    }

    public static TenantConfig getInstance() {
        return INSTANCE;
    }
}
