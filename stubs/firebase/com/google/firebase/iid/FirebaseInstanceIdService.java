// Stand-in for Firebase Cloud Messaging's FirebaseInstanceIdService: the service that FCM tells
// of a new token. Nothing here refreshes tokens; onTokenRefresh is called as FCM would call it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
