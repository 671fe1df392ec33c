/*
 * Checks how MainActivity's send button and dialogs follow the connection. One test closes the
 * local server, reopens it on the same port, and then reports no network through a connectivity
 * broadcast. Another feeds PNStatus objects into PrivateChannel.onStatus from a separate thread,
 * as the SDK would, and reads the dialog each one shows. A third checks when the compatibility
 * notice dialog shows.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import au.com.lanriza.fdmessengerandroid.activities.LoginActivity;
import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.connection.PrivateChannel;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNErrorData;
import com.pubnub.api.models.consumer.PNStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import standin.PubNubServer;

public class MainScreenTest extends AppHarness {

    private View sendButton() {
        return main.findViewById(R.id.send_button);
    }

    /**
     * The send button also needs text, so tests type first so that its state reflects only the
     * connection.
     */
    private void typed() {
        ((EditText) main.findViewById(R.id.input_text_box)).setText("hello");
    }

    /** Delivers a status as the SDK does, from its own thread. */
    private String status(PNStatusCategory category) throws InterruptedException {
        // Reset first so that an earlier dialog isn't taken for this status's; null means this
        // status showed no dialog.
        ShadowAlertDialog.reset();
        PNStatus status = PNStatus.builder().category(category).error(true)
                .errorData(new PNErrorData("test", null)).build();
        // onStatus runs off the main thread like an SDK callback; anything it throws is caught by
        // the handler and fails the test after join.
        Thread sdk = new Thread(() -> PrivateChannel.getInstance().onStatus(status));
        Throwable[] thrown = new Throwable[1];
        sdk.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        sdk.start();
        sdk.join();
        assertNull(thrown[0]);
        // Runs what onStatus posted to the main looper, such as the dialog and the button state.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void serverLossDisablesSendUntilReconnectedAndOfflineReportsNetworkIssue() throws Exception {
        openSession();
        typed();
        assertTrue(sendButton().isEnabled());
        // The port is kept so that the reopened server listens at the address the app was already
        // given.
        int port = server.getPort();
        server.close();
        // Losing the server disables send even though text is typed.
        await("network issue", () -> !sendButton().isEnabled());
        server = new PubNubServer(port, Paths.get("stubs/server/accounts.json"));
        await("reconnect", () -> sendButton().isEnabled());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network, NetworkBroadcastReceiver tells the live PrivateChannel it is
        // disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("offline", () -> !sendButton().isEnabled());
    }

    @Test
    public void statusCategoriesShowTheirDialogsAndAccessDeniedLogsOut() throws Exception {
        openSession();
        typed();
        // Traced by category: an untrusted certificate shows Security issue and disables send;
        // connected shows nothing and enables it; a malformed response shows Service issue; a
        // timeout shows nothing but disables send; reconnected enables it again.
        assertEquals("Security issue", status(PNStatusCategory.PNTLSUntrustedCertificateCategory));
        assertFalse(sendButton().isEnabled());
        assertNull(status(PNStatusCategory.PNConnectedCategory));
        assertTrue(sendButton().isEnabled());
        assertEquals("Service issue", status(PNStatusCategory.PNMalformedResponseCategory));
        assertNull(status(PNStatusCategory.PNTimeoutCategory));
        assertFalse(sendButton().isEnabled());
        assertNull(status(PNStatusCategory.PNReconnectedCategory));
        assertTrue(sendButton().isEnabled());

        // Access denied also logs out and clears the cached credentials; confirming its dialog
        // starts login.
        assertEquals("Access denied", status(PNStatusCategory.PNAccessDeniedCategory));
        await("log out", () -> PubNubController.getInstance().cachedCredentials == null);
        confirm();
        startNext(LoginActivity.class);
    }

    @Test
    public void compatibilityNoticeShowsOnceForEachValue() {
        // Removing the value that loggedIn stored makes the first start show the notice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("last_compatibility_notice").apply();
        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Compatibility notice", shadowOf(notice).getTitle().toString());
        // Showing the notice stores the current value, so the second start shows nothing.
        assertEquals("17.0.5", Preferences.getInstance().getString("last_compatibility_notice"));

        ShadowAlertDialog.reset();
        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any other stored value, here an older one, makes the notice show again.
        Preferences.getInstance().setString("last_compatibility_notice", "17.0.4");
        Preferences.getInstance().apply();
        start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        idle();
        assertEquals("Compatibility notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
