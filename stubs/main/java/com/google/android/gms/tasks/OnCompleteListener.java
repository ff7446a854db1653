package com.google.android.gms.tasks;

/* STAND-IN for Firebase Cloud Messaging, whose push servers cannot be reached here; push services
 * are not rebuilt. See FirebaseMessaging. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
