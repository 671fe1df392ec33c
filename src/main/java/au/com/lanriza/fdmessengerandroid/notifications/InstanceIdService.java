/*
 * On a Firebase token refresh, re-enables push on the private channel if an instance exists;
 * otherwise the refresh is ignored.
 */
package au.com.lanriza.fdmessengerandroid.notifications;

import au.com.lanriza.fdmessengerandroid.connection.PrivateChannel;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        PrivateChannel privateChannel = PrivateChannel.getInstance();
        if (privateChannel != null) {
            privateChannel.enablePush();
        }
    }
}
