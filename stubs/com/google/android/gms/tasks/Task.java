/* Stand-in for a Google Play services task (the services library cannot be had): complete when handed out with
 * its result or failure, which it delivers to each listener as it is added. */
package com.google.android.gms.tasks;

public abstract class Task<T> {
    private final T result;
    private final Exception failure;

    protected Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return failure == null;
    }

    public boolean isCanceled() {
        return false;
    }

    /**
     * After a failure this gives null; the real Task throws a RuntimeExecutionException.
     */
    public T getResult() {
        return result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!isSuccessful()) {
            listener.onFailure(failure);
        }
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
