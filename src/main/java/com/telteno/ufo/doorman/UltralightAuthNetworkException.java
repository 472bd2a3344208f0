/*
 * Checked, so callers handle a failed connection apart from a refusal, which
 * UltralightAuthenticationException reports.
 */
package com.telteno.ufo.doorman;

/**
 * The scan engine could not reach its authentication server (no network, timeout, no server
 * address), so no session could be had.
 */
public class UltralightAuthNetworkException extends Exception {

    public UltralightAuthNetworkException(String message) {
        super(message);
    }

    public UltralightAuthNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
