/*
 * Drives LoginActivity against the local server. MainActivity with no stored credentials opens
 * login; the fields are filled and the login button is clicked. The tests cover a correct login,
 * field checks made before any request, a rejected password, and a closed server. Results that
 * come from the server are waited for with await, because they only show once queued main-thread
 * work has run.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import au.com.lanriza.fdmessengerandroid.activities.LoginActivity;
import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppHarness {

    private LoginActivity openLogin() {
        // AppHarness leaves no stored credentials, so the main screen starts login; startNext
        // fails the test if anything else was started.
        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        return (LoginActivity) startNext(LoginActivity.class);
    }

    private void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        // Validation and the request both start from this click.
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void rightPasswordClosesLoginAndKeepsCredentials() {
        LoginActivity login = openLogin();
        // The email is typed with a capital R; the check on the next login screen shows that it is
        // kept exactly as typed.
        logIn(login, "Reception@clinic.example", "reception1");
        // A successful login finishes the activity, which is the signal waited for.
        await("login", login::isFinishing);

        // The controller caches the credentials with display name, channel and clinic details
        // filled in from the account.
        Credentials cached = PubNubController.getInstance().cachedCredentials;
        assertEquals("Reception", cached.displayName);
        assertEquals("clinic-demo", cached.channel);
        assertEquals("1 Example Street\nSydney NSW 2000\nAustralia", cached.clinicAddress);
        assertEquals("Demo Clinic", Credentials.getStoredCredentials().clinicName);

        // A new login screen prefills the email from the last successful login.
        LoginActivity next = start(LoginActivity.class, new Intent());
        assertEquals("Reception@clinic.example", ((EditText) next.findViewById(R.id.email_field)).getText().toString());
    }

    @Test
    public void badFieldsShowErrorsWithoutAsking() {
        LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.email_field);
        EditText password = login.findViewById(R.id.password_field);

        // Six characters pass the password rule, so only the email shows an error; an address
        // without an @ is rejected too.
        logIn(login, "", "123456");
        assertEquals("This email address is invalid", email.getError().toString());
        assertNull(password.getError());
        logIn(login, "reception-at-clinic", "123456");
        assertEquals("This email address is invalid", email.getError().toString());
        // With a valid email its error clears, and five characters fail the at-least-six rule.
        logIn(login, "reception@clinic.example", "12345");
        assertNull(email.getError());
        assertEquals("The password must be at least 6 characters", password.getError().toString());
        // The button stays enabled and no dialog is shown; on the request path the button is
        // disabled while waiting.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentialsAndEnablesControls() {
        LoginActivity login = openLogin();
        logIn(login, "reception@clinic.example", "wrong-password");
        // The button is disabled as soon as it is clicked, before the answer arrives, and is
        // enabled again with its label once the error dialog shows.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        await("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The email address or password is incorrect.", shadowOf(dialog).getMessage().toString());
        Button button = login.findViewById(R.id.login_button);
        assertTrue(button.isEnabled());
        assertEquals("Log in", button.getText().toString());
        assertTrue(login.findViewById(R.id.email_field).isEnabled());
        assertFalse(login.isFinishing());
        // A rejected login leaves no cached credentials.
        assertNull(PubNubController.getInstance().cachedCredentials);
    }

    @Test
    public void noServerShowsTryAgainLater() {
        LoginActivity login = openLogin();
        // The server is closed before the click, so the request fails and the try-again dialog
        // shows instead of the invalid-credentials one.
        server.close();
        logIn(login, "reception@clinic.example", "reception1");
        await("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The clinic server did not answer. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }
}
