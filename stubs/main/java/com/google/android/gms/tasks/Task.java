package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/* STAND-IN for Firebase Cloud Messaging, whose push servers cannot be reached here; push services
 * are not rebuilt. See FirebaseMessaging. */
public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    /** A task that has already ended with this result. */
    public static <T> Task<T> completed(T result) {
        return new Task<>(result);
    }

    /** The task has already ended; the listener hears of it on the main thread, as from the service. */
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /**
     * This is always true here, while a real task can fail and give its exception.
     */
    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return null;
    }
}
