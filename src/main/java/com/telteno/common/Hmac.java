/*
 * Static HMAC-SHA1 helper. calculate checks the key, creates a fresh Mac for each call, keys it
 * and returns the code of the whole input in one step. It keeps no state, so calls from different
 * threads do not interfere.
 */
package com.telteno.common;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes HMAC-SHA1 message authentication codes, as used to sign remote (SMS) commands.
 */
public final class Hmac {
    /**
     * Standard JCA name for HMAC with SHA-1, used both to get the Mac and to tag the key.
     */
    private static final String ALGORITHM = "HmacSHA1";

    /**
     * No instances; only the static method is used.
     */
    private Hmac() {
    }

    /**
     * Returns the HMAC-SHA1 of {@code data} under {@code key}.
     *
     * @throws IllegalArgumentException if the key is null or empty
     */
    public static byte[] calculate(byte[] key, byte[] data) {
        if (key == null || key.length == 0) {
            // SecretKeySpec rejects an empty key; a missing signing key must never verify.
            throw new IllegalArgumentException("empty HMAC key");
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            // The result is always 20 bytes, the SHA-1 output length, whatever the length of the
            // data.
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // HmacSHA1 is part of every Java and Android runtime.
            throw new IllegalStateException(e);
        }
    }
}
