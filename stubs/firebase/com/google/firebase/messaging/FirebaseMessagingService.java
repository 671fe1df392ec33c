// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that FCM hands a
// push message to. onMessageReceived is called as FCM would call it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
