/*
 * Checks push handling. Each data message is fed straight to onMessageReceived on a newly created
 * ListenerService, and posted notifications are read back from Robolectric's NotificationManager.
 * The main screen is started once and then stopped before any push. Bringing it back to front
 * clears what was posted; while it is in front, or when new-message notifications are turned off
 * in settings, nothing is posted.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.notifications.ListenerService;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

public class NotificationTest extends AppHarness {

    /**
     * Controller of the stopped main screen, kept so tests can bring it back to front.
     */
    private ActivityController<MainActivity> usedBefore;

    /** The app ran before (its channels exist) and is now in the background. */
    private void inBackground() {
        // Pause and stop put main in the background, as when the user leaves the app.
        usedBefore = controller(start(MainActivity.class, new Intent(Intent.ACTION_MAIN))).pause().stop();
    }

    private void push(String user, String body, boolean priority) {
        Map<String, String> data = new HashMap<>();
        data.put("user", user);
        data.put("body", body);
        if (priority) {
            // Only urgent pushes carry the priority key; the others leave it out.
            data.put("priority", "1");
        }
        // Each push gets a new service instance, so batching across pushes comes from
        // NotificationController's shared messages, which AppHarness clears.
        Robolectric.buildService(ListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static Parcelable[] messages(Notification notification) {
        // Messaging-style notifications keep their lines in EXTRA_MESSAGES.
        return notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
    }

    @Test
    public void pushMessagesPostOneBatchedNotificationClearedWhenTheAppStarts() {
        inBackground();
        push("Doctor", "patient is ready", false);
        push("Nurse", "room 2 is free", false);

        // Two pushes give one notification holding both messages, titled with the latest sender.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getNotification(0);
        assertEquals("LanrizaMessenger", notification.getChannelId());
        assertEquals("Nurse", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, messages(notification).length);

        // Bringing main back to front clears the posted notification.
        usedBefore.restart();
        assertEquals(0, notifications().size());
    }

    @Test
    public void priorityUsesItsChannelAndTitleWhileFrontAndOffPostNothing() {
        inBackground();
        push("Doctor", "come now", true);
        Notification notification = notifications().getNotification(0);
        // A priority push goes to its own channel with an urgent-prefixed title.
        assertEquals("LanrizaMessengerPriority", notification.getChannelId());
        assertEquals("[URGENT] Doctor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        usedBefore.restart();
        push("Doctor", "while in front", false);
        assertEquals(0, notifications().size());

        // Stopped again, but with the new-message setting off nothing is posted.
        usedBefore.stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", false).apply();
        push("Doctor", "notifications off", false);
        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
