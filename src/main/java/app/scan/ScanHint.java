package app.scan;

/**
 * One hint of a custom scan strategy (ScanResolver.entries): a strategy that carries hints claims
 * the files no built-in type claims (see InputFactory.createFromList).
 */
public final class ScanHint {
}
