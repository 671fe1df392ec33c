package au.com.lanriza.fdmessengerandroid.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps a single notification (ID 0) that gathers every message received since the last
 * clearMessages call.
 */
public class NotificationController {
    // From this API level on the new icon is shown
    private static final int NOTIFICATION_ICON_UPDATE_LEVEL = Build.VERSION_CODES.LOLLIPOP;
    private static final int NOTIFICATION_LED_ON_DURATION = 300; // milliseconds
    private static final int NOTIFICATION_LED_OFF_DURATION_PRIORITY = 600; // milliseconds

    /**
     * Static, so the batch lasts as long as the process and grows until clearMessages runs.
     */
    private static ArrayList<NotificationCompat.MessagingStyle.Message> messages = new ArrayList<>();

    public static Boolean isActive = false; // Whether the user is looking at this app

    public static void postNotification(Context c, String username, String message, Boolean priority) {
        // If the user is active right now then we don't want to actually post notifications,
        // there's a message in the conversation box that's even better than an overlay alert
        if (isActive) {
            return;
        }

        // Make sure the preferences are initialised
        Preferences prefs = Preferences.getInstance();
        // This can run from a push service before anything has given Preferences a context, so one
        // is supplied here.
        if (prefs == null) {
            Preferences.setContext(c);
            prefs = Preferences.getInstance();
        }

        Boolean enabled = prefs.getBoolean("notifications_new_message", R.bool.preferences_message_notifications_default);
        if (!enabled) {
            return;
        }

        Boolean vibrate = prefs.getBoolean("notifications_new_message_vibrate", R.bool.preferences_vibrate_default);
        Boolean pulseLed = prefs.getBoolean("notifications_new_message_pulse_led", R.bool.preferences_pulse_led_default);
        String ringtone = prefs.getString("notifications_new_message_ringtone", R.string.preferences_ringtone_default);
        String ringtone_priority = prefs.getString("notifications_new_message_ringtone_priority", R.string.preferences_ringtone_priority_default);

        Intent intent = new Intent(c, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no flags mean every notification shares the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0 /* Request code */, intent, 0);

        int priorityLevel;
        String channelID;
        String title;

        if (priority) {
            priorityLevel = NotificationCompat.PRIORITY_HIGH;
            title = "[" + c.getString(R.string.notification_priority_prefix) + "] " + username;
            // On O and later, sound and importance come from the channel, so the two IDs let
            // priority messages be set apart.
            channelID = "LanrizaMessengerPriority";
        }
        else {
            priorityLevel = NotificationCompat.PRIORITY_DEFAULT;
            channelID = "LanrizaMessenger";
            title = username;
        }

        NotificationCompat.Builder notificationBuilder;
        // Notification channels exist only from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(c, channelID);
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(c);
        }

        // Default options that we set for everything
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(priorityLevel)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setStyle(new NotificationCompat.MessagingStyle("Me"));

        // The small icon depends on the API level
        if (Build.VERSION.SDK_INT >= NOTIFICATION_ICON_UPDATE_LEVEL) {
            notificationBuilder.setSmallIcon(R.drawable.ic_logo);
        }
        else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        }

        // Options that are set differently for priority notifications
        int ledColorValue;
        if (priority) {
            ledColorValue = ContextCompat.getColor(c, R.color.priorityAccent);

            // All priority messages share one group, while normal messages are grouped per sender.
            notificationBuilder.setGroup("priority")
                    .setSound(Uri.parse(ringtone_priority));

            if (vibrate) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            if (pulseLed) {
                notificationBuilder.setLights(ledColorValue, NOTIFICATION_LED_ON_DURATION, NOTIFICATION_LED_OFF_DURATION_PRIORITY);
            }
        } else {
            ledColorValue = ContextCompat.getColor(c, R.color.accent);

            notificationBuilder.setGroup(username)
                    .setSound(Uri.parse(ringtone));

            int defaults = 0;
            if (vibrate) {
                defaults = Notification.DEFAULT_VIBRATE;
            }
            // Set even when it is 0, so vibration is off when the preference is off.
            notificationBuilder.setDefaults(defaults);

            if (pulseLed) {
                notificationBuilder.setLights(ledColorValue, NOTIFICATION_LED_ON_DURATION, NOTIFICATION_LED_OFF_DURATION_PRIORITY);
            }
        }
        // The accent colour is applied even when LED pulsing is turned off.
        notificationBuilder.setColor(ledColorValue);

        // Messages are kept so they can be batched, and cleared once the user gets to the app
        long timestamp = new Date().getTime();
        // Sender names on each message are shown only from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messages.add(new NotificationCompat.MessagingStyle.Message(message, timestamp, title));
        }
        else {
            // If the device doesn't support showing the name of a person for a message then
            // we just add the person's name to the message itself (doesn't look great but is readable).
            messages.add(new NotificationCompat.MessagingStyle.Message(title + ": " + message, timestamp, c.getString(R.string.app_name)));
        }

        // Rebuilt from the whole list each time so the notification shows the full batch. The
        // conversation title is the latest sender.
        NotificationCompat.MessagingStyle notificationStyle = new NotificationCompat.MessagingStyle(username);
        for (NotificationCompat.MessagingStyle.Message queuedMessage : messages) {
            notificationStyle.addMessage(queuedMessage);
        }
        notificationBuilder.setStyle(notificationStyle);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed ID 0 means each post replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Empties the batch and removes every notification this app has posted.
     */
    public static void clearMessages(Context c) {
        messages.clear();
        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
