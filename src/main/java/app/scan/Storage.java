/*
 * String key-value store: get takes a key and a second string, and put writes one pair.
 */
package app.scan;

public interface Storage {
    String get(String str, String str2);

    void put(String str, String str2);
}
