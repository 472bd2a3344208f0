/*
 * Holds two public static string constants, PRIMARY_VALUE and SECONDARY_VALUE, both set to null.
 */
package app.scan;

public final class Defaults
{
    public final static String PRIMARY_VALUE = null;
    public final static String SECONDARY_VALUE = null;
}
