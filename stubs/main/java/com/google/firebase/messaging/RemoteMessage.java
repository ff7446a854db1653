package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/* STAND-IN for Firebase Cloud Messaging, whose push servers cannot be reached here; push services
 * are not rebuilt. See FirebaseMessaging. */
public class RemoteMessage {
    private final Map<String, String> data;

    /** A data message, as the service would deliver it. */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
