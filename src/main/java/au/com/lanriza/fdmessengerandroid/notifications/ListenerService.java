/*
 * Turns each Firebase data message into a local notification, using the user value as sender and
 * the body value as text.
 */
package au.com.lanriza.fdmessengerandroid.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> messageData = message.getData();
        String username = messageData.get("user");
        String text = messageData.get("body");
        // Only the key's presence counts, so even priority=false marks the message as priority.
        Boolean priority = messageData.get("priority") != null;

        // Messages lacking either field are dropped.
        if (username != null && text != null) {
            NotificationController.postNotification(this, username, text, priority);
        }
    }
}
