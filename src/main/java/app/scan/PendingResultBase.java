/*
 * Generic base type for a pending result of R; it declares no members.
 */
package app.scan;

public abstract class PendingResultBase<R extends Result> {
}
