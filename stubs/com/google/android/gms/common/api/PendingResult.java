/* Stand-in for a Google Play services pending result (the services library cannot be had): it holds its outcome
 * and hands it to the callback as soon as one is set. */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Calls back at once; the real one calls back on the main thread.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
