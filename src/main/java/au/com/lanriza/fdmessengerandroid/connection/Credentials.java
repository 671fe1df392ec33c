/*
 * Turns the device's Android ID into a stable identifier and keeps the user's login details
 * (email, display name, channel, clinic name and address) in Preferences. getStoredCredentials
 * reads the five keys back. setStoredCredentials writes all five, writing nulls when given null.
 * logOut clears the channel every time and clears the rest only when "remember me" is off.
 * deviceID stays null until setContext has run once.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import com.fasterxml.uuid.Generators;

import java.util.UUID;

public class Credentials {
    private final static UUID NAMESPACE_UUID = UUID.fromString("0ae576a9-4ea4-4018-878e-5db4f873255b");

    public static String deviceID;

    public static void setContext(Context context) {
        // deviceID is computed once per process; later calls keep the first value even when given
        // another Context.
        if (deviceID == null) {
            @SuppressLint("HardwareIds")
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A name-based UUID from a fixed namespace and the Android ID is deterministic, so the
            // same device yields the same deviceID on every run.
            UUID uuid = Generators.nameBasedGenerator(NAMESPACE_UUID).generate(android_id);
            deviceID = uuid.toString().toUpperCase();
        }
    }

    public static Credentials getStoredCredentials() {
        Preferences preferences = Preferences.getInstance();
        String email = preferences.getString("email_address");
        String name = preferences.getString("display_name");
        String channel = preferences.getString("channel_name");
        String clinicName = preferences.getString("clinic_name");
        String clinicAddress = preferences.getString("clinic_address");

        // clinicAddress is optional, but if any of the other four is missing the stored
        // credentials count as absent and null is returned.
        if (email == null || name == null || channel == null || clinicName == null) {
            return null;
        }
        return new Credentials(email, name, channel, clinicName, clinicAddress);
    }

    public static void setStoredCredentials(Credentials value) {
        Preferences preferences = Preferences.getInstance();

        if (value == null) {
            // Null becomes an all-null instance so that every key is overwritten with null, which
            // wipes the stored credentials.
            value = new Credentials();
        }
        preferences.setString("email_address", value.email);
        preferences.setString("display_name", value.displayName);
        preferences.setString("channel_name", value.channel);
        preferences.setString("clinic_name", value.clinicName);
        preferences.setString("clinic_address", value.clinicAddress);
        preferences.apply();
    }

    public static void logOut() {
        Preferences preferences = Preferences.getInstance();

        preferences.setString("channel_name", null);
        // With the channel gone, getStoredCredentials returns null afterwards even when the other
        // values are kept for "remember me".
        if (!preferences.getBoolean("remember_me", R.bool.preferences_remember_me_default)) {
            preferences.setString("email_address", null);
            preferences.setString("display_name", null);
            preferences.setString("clinic_name", null);
            preferences.setString("clinic_address", null);
        }
        preferences.apply();
    }

    /**
     * Used only by setStoredCredentials to stand for "no credentials".
     */
    private Credentials() {
        email = null;
        displayName = null;
        channel = null;
        clinicName = null;
        clinicAddress = null;
    }

    public Credentials(String email, String displayName, String channel, String clinicName, String clinicAddress) {
        this.email = email;
        this.displayName = displayName;
        this.channel = channel;
        this.clinicName = clinicName;
        this.clinicAddress = clinicAddress;
    }

    public final String email;
    public final String displayName;
    public final String channel;
    public final String clinicName;
    public final String clinicAddress;
}
