/*
 * Holds a single process-wide flag in one eagerly built instance that every caller shares.
 */
package com.telteno.ms.engine;

/**
 * Remembers, for the running process, whether the parent has just entered the right security
 * code. The parental control and Finder screens set it after a successful check so that the next
 * protected change does not ask again, and clear it when the check failed or focus moved away.
 * It is never stored, so a new process always asks for the code.
 */
public final class SecurityCodeCache {
    private static final SecurityCodeCache INSTANCE = new SecurityCodeCache();

    /** True while the last security code check of this process succeeded. */
    public volatile boolean authenticated = false;

    private SecurityCodeCache() {
    }

    public static SecurityCodeCache getInstance() {
        return INSTANCE;
    }
}
