/*
 * An abstract pending result on top of PendingResultBase. setResult stores the result under this
 * object's monitor and wakes every thread waiting on it. Subclasses supply createFailedResult,
 * which builds the result for a given failure Status.
 */
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

import app.scan.FakeGoogleApiClient;
import app.scan.PendingResultBase;
import app.scan.Result;

/**
 * The app's own pending result under this name (the library that has one is not part of the
 * app): it completes once setResult is called; a subclass says which result stands for a failure
 * with a given status.
 */
public abstract class BasePendingResult<R extends Result> extends PendingResultBase<R> {
    private final FakeGoogleApiClient client;
    private R result;

    protected BasePendingResult(FakeGoogleApiClient client) {
        this.client = client;
    }

    /** Completes the pending result with the given result. */
    public final synchronized void setResult(R result) {
        this.result = result;
        notifyAll();
    }

    /** The result that stands for a failure with the given status. */
    protected abstract R createFailedResult(Status status);
}
