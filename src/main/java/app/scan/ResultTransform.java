/*
 * Turns a result R into a pending S; passStatus returns its argument unchanged.
 */
package app.scan;

import com.google.android.gms.common.api.Status;

public abstract class ResultTransform<R extends Result, S extends Result> {

    public abstract PendingResultBase<S> transform(R r);

    public final Status passStatus(Status status) {
        return status;
    }
}
