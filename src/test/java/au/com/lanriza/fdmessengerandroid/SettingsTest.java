/*
 * Checks the settings screen through the inherited harness, opening a session before settings and
 * reading back preference summaries and stored preferences. One test toggles remember me off and
 * on; the other unchecks every user type and checks that the choice falls back to Users and that
 * the main user list follows it after a restart.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class SettingsTest extends AppHarness {
    /**
     * A missing preference or a preference with no summary throws here rather than giving null.
     */
    private String summary(String key) {
        return settingsFragment().findPreference(key).getSummary().toString();
    }

    @Test
    public void settingsShowAccountAndFooterAndRememberMeStoresOrClears() throws Exception {
        openSession();
        openSettings();
        assertEquals("Demo Clinic", summary("account_details_name"));
        assertEquals("1 Example Street\nSydney NSW 2000\nAustralia", summary("account_details_address"));
        assertTrue(summary("footer_label").startsWith("Version 1.2.9, "));
        assertEquals("Users, Phones, Desktops", summary("user_types_to_display"));

        // Turning remember me off sets the flag false and clears the stored credentials while the
        // controller keeps its cached copy; the second click turns it back on and stores them
        // again.
        clickSetting("Remember me");
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("remember_me", true));
        assertNull(Credentials.getStoredCredentials());
        assertNotNull(PubNubController.getInstance().cachedCredentials);
        clickSetting("Remember me");
        assertEquals("Reception", Credentials.getStoredCredentials().displayName);
    }

    @Test
    public void noUserTypeChosenBecomesUsersAndTheListFollows() throws Exception {
        openSession();
        new Peer("desktop-1").setState("Doctor", "ROOM-1", "ROOM-1", false);
        await("user list", () -> users().size() == 3);
        openSettings();

        clickSetting("User types to display");
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        await("choices", () -> dialog.getListView().getChildCount() == 3);
        // All three types start checked, as the summary checked in the first test shows, so one
        // click on each leaves none checked; the app then stores the set {"0"}, which the summary
        // names Users.
        for (int i = 0; i < 3; i++) {
            shadowOf(dialog.getListView()).performItemClick(i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("dialog to close", () -> !dialog.isShowing());
        assertEquals(new HashSet<>(Collections.singletonList("0")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("user_types_to_display", null));
        assertEquals("Users", summary("user_types_to_display"));

        // Restarting the main activity makes it rebuild the list, which shrinks from the three
        // entries counted above to the all-users header and the one user.
        controller(settings).pause().stop().destroy();
        mainController.restart();
        await("user list", () -> users().equals(Arrays.asList("AllUsers:", "User:Doctor")));
    }
}
