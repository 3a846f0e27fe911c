package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OptionalPendingResult: a PendingResult that is always done.
 */
public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }
}
