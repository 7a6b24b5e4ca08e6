// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the result of a
// call. The stand-in calls finish at once, so await() returns the result without waiting.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
