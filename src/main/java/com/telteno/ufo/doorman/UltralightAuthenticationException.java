/*
 * Checked and carrying only a message, so a refusal is reported apart from a network failure.
 */
package com.telteno.ufo.doorman;

/**
 * The scan engine's servers refused its credentials or session (no account, wrong credentials,
 * an expired subscription).
 */
public class UltralightAuthenticationException extends Exception {

    public UltralightAuthenticationException(String message) {
        super(message);
    }
}
