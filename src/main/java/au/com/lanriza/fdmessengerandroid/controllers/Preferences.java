/*
 * Single shared access point to the app's default SharedPreferences. setContext must run once
 * before getInstance returns anything but null, and later calls keep the first instance. Reads
 * fall back to defaults taken from resource IDs. Writes go through one shared Editor and are saved
 * only when apply is called.
 */
package au.com.lanriza.fdmessengerandroid.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Preferences {
    /**
     * Key strings under which values are stored; renaming one orphans data already saved under the
     * old name.
     */
    public static final String KEY_CHANNEL_NAME = "channel_name";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_REMEMBER_ME = "remember_me";
    public static final String KEY_EMAIL_ADDRESS = "email_address";
    public static final String KEY_CLINIC_NAME = "clinic_name";
    public static final String KEY_READ_PRIVACY_POLICY = "read_privacy_policy";
    public static final String KEY_CLINIC_ADDRESS = "clinic_address";
    public static final String KEY_LAST_RECEIVED_MESSAGE = "last_received_message";
    public static final String KEY_LAST_COMPATIBILITY_NOTICE = "last_compatibility_notice";
    public static final String KEY_USER_TYPES_TO_DISPLAY = "user_types_to_display";

    public static final String KEY_NOTIFICATIONS_NEW_MESSAGE = "notifications_new_message";
    public static final String KEY_NOTIFICATIONS_NEW_MESSAGE_RINGTONE = "notifications_new_message_ringtone";
    public static final String KEY_NOTIFICATIONS_NEW_MESSAGE_RINGTONE_PRIORITY = "notifications_new_message_ringtone_priority";
    public static final String KEY_NOTIFICATIONS_NEW_MESSAGE_VIBRATE = "notifications_new_message_vibrate";
    public static final String KEY_NOTIFICATIONS_NEW_MESSAGE_LED = "notifications_new_message_pulse_led";

    private SharedPreferences preferences;
    private Resources resources;
    /**
     * One Editor created once and reused, so setString calls from any caller pile up until the
     * next apply.
     */
    private SharedPreferences.Editor editor;
    private static Preferences ourInstance;

    public static Preferences getInstance() {
        return ourInstance;
    }
    public static void setContext(Context context) {
        if (ourInstance == null) {
            ourInstance = new Preferences(context);
        }
    }

    private Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        resources = context.getResources();
    }

    public String getString(String key) {
        // Returns null when the key has never been set.
        return preferences.getString(key, null);
    }

    public String getString(String key, int id) {
        return preferences.getString(key, resources.getString(id));
    }

    public Boolean getBoolean(String key, int id) {
        return preferences.getBoolean(key, resources.getBoolean(id));
    }

    public Set<String> getStringSet(String key, int id) {
        // The default is a fresh set built from the string-array resource, used only when the key
        // is absent.
        return preferences.getStringSet(key, new HashSet<>(Arrays.asList(resources.getStringArray(id))));
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
    }

    public void apply() {
        // apply writes in the background and returns at once; every edit staged since the last
        // apply goes out together.
        editor.apply();
    }
}
