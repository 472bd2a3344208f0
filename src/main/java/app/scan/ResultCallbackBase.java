/*
 * Callback base with separate success and failure hooks; subclasses must still implement onResult.
 */
package app.scan;

import com.google.android.gms.common.api.Status;

public abstract class ResultCallbackBase<R extends Result> implements ResultHandler<R> {

    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
