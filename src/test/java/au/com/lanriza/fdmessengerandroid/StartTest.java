/*
 * Launches MainActivity as the launcher would and follows the activities it starts: the title and
 * both notification channels are checked, then login opens with the privacy policy above it, and
 * accepting the policy is stored so a later login screen starts nothing more.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import au.com.lanriza.fdmessengerandroid.activities.LoginActivity;
import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.activities.PrivacyPolicyActivity;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void launchOpensLoginWithPrivacyPolicyOnTop() {
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("Lanriza Messenger", main.getSupportActionBar().getTitle().toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("LanrizaMessengerPriority").getImportance());
        assertNotNull(notifications.getNotificationChannel("LanrizaMessenger"));
        startNext(LoginActivity.class);
        startNext(PrivacyPolicyActivity.class);
    }

    @Test
    public void acceptingPrivacyPolicyStoresItAndIsNotShownAgain() {
        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        startNext(LoginActivity.class);
        PrivacyPolicyActivity policy = (PrivacyPolicyActivity) startNext(PrivacyPolicyActivity.class);

        // Back does not close the policy screen; only its button finishes it.
        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        ((Button) policy.findViewById(R.id.privacy_policy_button)).performClick();
        assertTrue(policy.isFinishing());
        // Acceptance is kept as the string "true" under read_privacy_policy, not as a boolean.
        assertEquals("true", Preferences.getInstance().getString("read_privacy_policy"));

        // With the policy read, a new login screen starts no further activity.
        start(LoginActivity.class, new Intent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
