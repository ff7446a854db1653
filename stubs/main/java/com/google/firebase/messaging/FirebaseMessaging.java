package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

/**
 * STAND-IN for Firebase Cloud Messaging, whose push servers cannot be reached here; push services
 * are not rebuilt. getToken() is a task already ended with a new random registration token of 152
 * characters, made here as the service would issue one. Messages reach FirebaseMessagingService
 * only where a run or test delivers them.
 */
public class FirebaseMessaging {
    private static final String TOKEN_CHARACTERS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_:";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Each call makes a new token, while the service keeps one until it is rotated.
     */
    public Task<String> getToken() {
        StringBuilder token = new StringBuilder(152);
        for (int i = 0; i < 152; i++)
            token.append(TOKEN_CHARACTERS.charAt(random.nextInt(TOKEN_CHARACTERS.length())));
        return Task.completed(token.toString());
    }
}
