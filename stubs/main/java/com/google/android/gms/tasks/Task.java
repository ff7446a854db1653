package com.google.android.gms.tasks;

/* STAND-IN for Firebase Cloud Messaging, whose push servers cannot be reached here; push services
 * are not rebuilt. See FirebaseMessaging. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that has already ended with this result. */
    public static <T> Task<T> completed(T result) {
        return new Task<>(result, null);
    }

    /** The task has already ended, so the listener hears of it at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
