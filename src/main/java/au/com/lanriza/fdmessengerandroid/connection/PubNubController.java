/*
 * Holds the process-wide cached credentials and a static session reference. The cache is loaded
 * from Preferences when the singleton is created. setCredentials replaces it and then either
 * persists it or wipes the stored copy, depending on "remember me". logOut forwards to the shared
 * PrivateChannel, which must already be set.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

public class PubNubController {
    /**
     * Created eagerly, so the constructor reads Preferences the first time this class is used, and
     * Preferences must be ready by then.
     */
    private static PubNubController ourInstance = new PubNubController();

    public static PubNubController getInstance() {
        return ourInstance;
    }

    public Credentials cachedCredentials;
    public static PubNubSession session;

    private PubNubController() {
        this.cachedCredentials = Credentials.getStoredCredentials();
    }

    public void setCredentials(Credentials value) {
        this.cachedCredentials = value;
        this.rememberMeChanged();
    }

    /**
     * Only the in-memory copy is dropped; PrivateChannel.logOut clears the stored one separately
     * through Credentials.logOut.
     */
    public void clearCache() {
        this.cachedCredentials = null;
    }

    public void rememberMeChanged() {
        // With "remember me" on, the cache is written to storage; with it off, storage is wiped
        // but the cache stays in memory for the current session.
        if (Preferences.getInstance().getBoolean("remember_me", R.bool.preferences_remember_me_default)) {
            Credentials.setStoredCredentials(this.cachedCredentials);
        } else {
            Credentials.setStoredCredentials(null);
        }
    }

    public void logOut() {
        PrivateChannel.getInstance().logOut();
    }
}
