// Stand-in for Firebase Cloud Messaging's FirebaseInstanceId: FCM needs Google's servers and a
// Firebase project, so this install's token is made here, once per process, and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
