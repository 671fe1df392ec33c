// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message with the data map that
// FCM delivers (the "data" object of the sender's "pn_gcm" payload, as strings).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
