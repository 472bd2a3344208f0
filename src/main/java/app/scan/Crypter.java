/*
 * Contract for two-way transforms of one value type, where decryption may reject its input by
 * throwing ValidationException.
 */
package app.scan;

import com.telteno.util.encoding.ValidationException;

/**
 * Common interface for all AES encryption handlers
 */
public interface Crypter<T> {
    public T encrypt(T obj);
    public T decrypt(T obj) throws ValidationException;
}
