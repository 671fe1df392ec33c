/*
 * End-to-end tests of a logged-in MainActivity session against the local PubNub server, with Peer
 * clients acting as the clinic's other desktops and phones. They cover session start (stored
 * messages, history, presence state and push registration), the user list built from presence,
 * selection in that list, the channels a send publishes to, which received messages are kept,
 * clearing history, logging out and forgetting a phone. Shown messages are read from the
 * conversation adapter, and published ones from server history through a reader peer made on first
 * use.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.lanriza.fdmessengerandroid.activities.LoginActivity;
import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.adapters.ConversationAdapter;
import au.com.lanriza.fdmessengerandroid.adapters.UserListAdapter;
import au.com.lanriza.fdmessengerandroid.model.DatabaseHelper;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;
import au.com.lanriza.fdmessengerandroid.notifications.InstanceIdService;
import au.com.lanriza.fdmessengerandroid.ui.PriorityButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pubnub.api.PubNubException;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SessionTest extends AppHarness {
    /**
     * The logged-in user's own channel, the clinic channel plus an underscore and the display
     * name; messages sent to chosen people are copied here as well, but a message to everyone is
     * not.
     */
    private static final String OWN_CHANNEL = "clinic-demo_Reception";

    /**
     * Made on first use by history and reused after that; closeAll destroys it with the other
     * peers.
     */
    private Peer reader;

    private List<Message> shown() {
        // The adapter's message list, which holds what is shown, in shown order.
        return ((ConversationAdapter) list(R.id.content_conversation_list).getAdapter()).messages;
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (Message message : shown()) {
            bodies.add(message.body);
        }
        return bodies;
    }

    /**
     * Only rows the RecyclerView has laid out are children; each row's tag is its UserListItem,
     * and an entry with no row fails with the whole list in the message.
     */
    private View userView(String entry) {
        RecyclerView users = list(R.id.content_user_list);
        for (int i = 0; i < users.getChildCount(); i++) {
            UserListItem item = (UserListItem) users.getChildAt(i).getTag();
            if ((item.deviceType + ":" + item.getName()).equals(entry)) {
                return users.getChildAt(i);
            }
        }
        throw new AssertionError(entry + " is not shown in " + users());
    }

    private void select(String entry) {
        userView(entry).performClick();
        // Selection changes reach the list through the looper.
        idle();
    }

    private List<String> selected() {
        List<String> selected = new ArrayList<>();
        for (UserListItem item : ((UserListAdapter) list(R.id.content_user_list).getAdapter()).items) {
            if (item.selected) {
                selected.add(item.deviceType + ":" + item.getName());
            }
        }
        return selected;
    }

    private List<String> history(String channel) {
        // The reader subscribes to nothing; it only reads history.
        if (reader == null) {
            reader = new Peer("reader");
        }
        List<String> bodies = new ArrayList<>();
        List<PNHistoryItemResult> items;
        try {
            // At most 100 messages per channel; the assertions below expect them in the order they
            // were sent.
            items = reader.pubnub.history().channel(channel).count(100).sync().getMessages();
        } catch (PubNubException e) {
            throw new AssertionError(e);
        }
        for (PNHistoryItemResult item : items) {
            bodies.add(decoded(item.getEntry()).body);
        }
        return bodies;
    }

    @Test
    public void sessionStartReplaysStoredSubscribesRegistersPushAndFetchesHistory() throws Exception {
        // Everything this peer publishes happens before the app logs in, so it can reach the app
        // only through history.
        Peer desktop = new Peer("desktop-1");
        desktop.setState("Doctor", "ROOM-1", "ROOM-1", false);
        desktop.send("clinic-demo", message("Doctor", "ROOM-1", "to everyone"));
        desktop.send(OWN_CHANNEL, message("Doctor", "ROOM-1", "to reception", "Reception"));
        loggedIn(RECEPTION);
        Preferences.setContext(app);
        DatabaseHelper.setContext(app);
        // A message an hour old is stored before the session opens; it is shown first, ahead of
        // the two fetched from history.
        Message stored = message("Doctor", "ROOM-1", "stored earlier", "Reception");
        stored.timestamp = new Date(System.currentTimeMillis() - 3600000);
        DatabaseHelper.getInstance().insertMessage(stored);

        openSession();
        // Three are shown: the stored one, one from the clinic channel and one from the own
        // channel.
        await("history", () -> shown().size() == 3);
        assertEquals(Arrays.asList("stored earlier", "to everyone", "to reception"), bodies());
        await("user list", () -> users().contains("Desktop:ROOM-1"));
        // A desktop's state gives two entries after All Users: the person as User and the room as
        // Desktop.
        assertEquals(Arrays.asList("AllUsers:", "User:Doctor", "Desktop:ROOM-1"), users());
        // Push is registered for exactly the clinic channel and the own channel under the device's
        // Firebase token.
        assertEquals(new HashSet<>(Arrays.asList("clinic-demo", OWN_CHANNEL)),
                server.pushChannels(FirebaseInstanceId.getInstance().getToken()));
        for (PNHereNowOccupantData occupant : desktop.pubnub.hereNow().channels(Collections.singletonList("clinic-demo"))
                .includeState(true).sync().getChannels().get("clinic-demo").getOccupants()) {
            // The app is present on the clinic channel under Credentials.deviceID, and its state's
            // Channel is the display name.
            if (occupant.getUuid().equals(Credentials.deviceID)) {
                assertEquals("Reception", occupant.getState().getAsJsonObject().get("Channel").getAsString());
                return;
            }
        }
        throw new AssertionError("this phone is not present with its state");
    }

    @Test
    public void userListShowsPresenceWithItsRules() throws Exception {
        openSession();
        // This peer never subscribes, yet its room appears from its state alone.
        new Peer("desktop-1").setState("Doctor", "ROOM-1", "ROOM-1", false);
        Peer phone = new Peer("phone-1", "clinic-demo");
        phone.setState("Nurse", "Nurse", "Nurse", true);
        Peer desktop = new Peer("desktop-2", "clinic-demo");
        desktop.setState("Nurse", "ROOM-2", "ROOM-2", false);
        await("user list", () -> users().size() == 5);
        // Nurse has both a phone and a desktop, so the person and the phone merge into one
        // UserAndPhone entry, while each desktop is listed by its room.
        assertEquals(Arrays.asList("AllUsers:", "User:Doctor", "UserAndPhone:Nurse", "Desktop:ROOM-1", "Desktop:ROOM-2"), users());

        desktop.pubnub.unsubscribeAll();
        // When desktop-2 leaves, its room entry goes and Nurse becomes a plain Phone entry again.
        await("desktop to leave", () -> !users().contains("Desktop:ROOM-2"));
        assertEquals(Arrays.asList("AllUsers:", "User:Doctor", "Phone:Nurse", "Desktop:ROOM-1"), users());
        // A phone that unsubscribes and then sets state again stays listed.
        phone.pubnub.unsubscribeAll();
        phone.setState("Nurse", "Nurse", "Nurse", true);
        await("phone to stay", () -> users().contains("Phone:Nurse"));
        // Only one user list item is kept in the database.
        assertEquals(1, DatabaseHelper.getInstance().getAllUserListItems().size());

        // The filter takes effect on the next presence update, after which only All Users and the
        // phone remain.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("user_types_to_display", new HashSet<>(Arrays.asList("1"))).apply();
        phone.setState("Nurse", "Nurse", "Nurse", true);
        await("filter", () -> users().size() == 2);
        assertEquals(Arrays.asList("AllUsers:", "Phone:Nurse"), users());
    }

    @Test
    public void deviceThatChangesTypeIsListedAndStoredAsItsNewType() throws Exception {
        openSession();
        Peer device = new Peer("device-1");
        device.setState("Nurse", "ROOM-2", "ROOM-2", false);
        await("desktop", () -> users().contains("Desktop:ROOM-2"));
        // Same uuid, now a phone: the desktop and person entries are replaced, and the stored
        // item's type becomes Phone.
        device.setState("Nurse", "Nurse", "Nurse", true);
        await("phone", () -> users().contains("Phone:Nurse"));
        assertEquals(Arrays.asList("AllUsers:", "Phone:Nurse"), users());
        assertEquals(UserListItem.DeviceType.Phone, DatabaseHelper.getInstance().getAllUserListItems().iterator().next().deviceType);
    }

    @Test
    public void selectionKeepsAllUsersExclusive() throws Exception {
        openSession();
        new Peer("desktop-1").setState("Doctor", "ROOM-1", "ROOM-1", false);
        await("user list", () -> users().size() == 3);
        // All Users starts selected on its own, as AppHarness sets it.
        assertEquals(Arrays.asList("AllUsers:"), selected());

        // Selecting other entries drops All Users; selecting All Users clears them all; selecting
        // and then deselecting the only chosen entry falls back to All Users.
        select("Desktop:ROOM-1");
        select("User:Doctor");
        assertEquals(Arrays.asList("User:Doctor", "Desktop:ROOM-1"), selected());
        select("AllUsers:");
        assertEquals(Arrays.asList("AllUsers:"), selected());
        select("Desktop:ROOM-1");
        select("Desktop:ROOM-1");
        assertEquals(Arrays.asList("AllUsers:"), selected());
    }

    @Test
    public void sendStoresShowsAndPublishesToTheSelectedDesktop() throws Exception {
        openSession();
        // This desktop subscribes to its room channel, so it receives what is sent to ROOM-1.
        Peer desktop = new Peer("desktop-1", "clinic-demo_ROOM-1");
        desktop.setState("Doctor", "ROOM-1", "ROOM-1", false);
        await("user list", () -> users().contains("Desktop:ROOM-1"));
        // Send stays disabled with an empty box even when connected.
        assertFalse(main.findViewById(R.id.send_button).isEnabled());
        select("Desktop:ROOM-1");

        PriorityButton priority = main.findViewById(R.id.priority_button);
        // Priority is pressed before the first send; sending empties the box and releases the
        // button, so the second send is not priority.
        priority.performClick();
        send("come to room 1");
        assertEquals("", ((EditText) main.findViewById(R.id.input_text_box)).getText().toString());
        assertFalse(priority.isButtonDown());
        // Each send is waited for, so the two arrive in order.
        await("desktop to receive", () -> desktop.received.size() == 1);
        send("thanks");
        await("desktop to receive", () -> desktop.received.size() == 2);

        assertEquals("come to room 1", desktop.received.get(0).body);
        assertTrue(desktop.received.get(0).priority);
        assertFalse(desktop.received.get(1).priority);
        assertEquals(Arrays.asList("come to room 1", "thanks"), bodies());
        // A sent message is shown as sent by this user.
        assertTrue(shown().get(0).sentByMe);
        assertEquals(2, DatabaseHelper.getInstance().getAllMessages().size());
        // A copy of each send is also published on the own channel.
        await("own copies", () -> history(OWN_CHANNEL).equals(Arrays.asList("come to room 1", "thanks")));
    }

    @Test
    public void failedPublishKeepsTheMessageWithItsLocalTime() throws Exception {
        openSession();
        // With the server closed the publish fails, yet the message stays shown and stored; the
        // shown and stored times are compared to the whole second.
        server.close();
        send("while offline");
        // The failure shows only in the log, as a PrivateChannel line that starts with "Publish
        // error".
        await("publish to fail", () -> ShadowLog.getLogsForTag("PrivateChannel").stream()
                .anyMatch(log -> log.msg.startsWith("Publish error")));
        assertEquals(shown().get(0).timestamp.getTime() / 1000,
                DatabaseHelper.getInstance().getAllMessages().get(0).timestamp.getTime() / 1000);
    }

    @Test
    public void sendChoosesTheChannelsOfTheSelectedEntries() throws Exception {
        openSession();
        new Peer("desktop-1").setState("Doctor", "ROOM-1", "ROOM-1", false);
        new Peer("phone-1").setState("Nurse", "Nurse", "Nurse", true);
        new Peer("desktop-2").setState("Nurse", "ROOM-2", "ROOM-2", false);
        await("user list", () -> users().size() == 5);

        // With All Users selected, "to all" goes only to the clinic channel.
        send("to all");
        select("User:Doctor");
        // Selecting the person Doctor sends to his desktop's room channel ROOM-1, plus a copy on
        // the own channel.
        send("to doctor");
        // Selecting All Users first clears Doctor, so Nurse is then chosen on her own.
        select("AllUsers:");
        select("UserAndPhone:Nurse");
        // The merged Nurse entry sends to the phone's channel, clinic-demo_Nurse, and to the
        // desktop's room, ROOM-2, plus a copy on the own channel.
        send("to nurse");
        // All publishes are waited for before exact contents are checked, since history lags
        // behind publishing.
        await("publishes", () -> history(OWN_CHANNEL).size() == 2 && history("clinic-demo_Nurse").size() == 1
                && history("clinic-demo_ROOM-2").size() == 1 && history("clinic-demo_ROOM-1").size() == 1);
        assertEquals(Arrays.asList("to all"), history("clinic-demo"));
        assertEquals(Arrays.asList("to doctor"), history("clinic-demo_ROOM-1"));
        assertEquals(Arrays.asList("to nurse"), history("clinic-demo_ROOM-2"));
        assertEquals(Arrays.asList("to nurse"), history("clinic-demo_Nurse"));
        assertEquals(Arrays.asList("to doctor", "to nurse"), history(OWN_CHANNEL));
    }

    @Test
    public void receivedMessageIsShownWithTimeSenderAndRecipientsAndStored() throws Exception {
        openSession();
        // Sent to the own channel, which the app receives without the user list being involved.
        new Peer("desktop-1").send(OWN_CHANNEL, message("Doctor", "ROOM-1", "patient is ready", "Reception"));
        await("message", () -> shown().size() == 1);
        // The message reaches the adapter before the RecyclerView lays out its row, so layout is
        // waited for separately.
        await("layout", () -> list(R.id.content_conversation_list).getChildCount() == 1);

        View item = list(R.id.content_conversation_list).getChildAt(0);
        assertEquals("patient is ready", ((TextView) item.findViewById(R.id.content_text_view)).getText().toString());
        String line = ((TextView) item.findViewById(R.id.timestamp_text_view)).getText().toString();
        // The line under a message begins with its time and ends with sender and recipients, here
        // " Doctor to Reception".
        assertTrue(line, line.endsWith(" Doctor to Reception"));
        assertFalse(shown().get(0).sentByMe);
        assertEquals("patient is ready", DatabaseHelper.getInstance().getAllMessages().get(0).body);
    }

    @Test
    public void onlyMessagesForThisUserTheirGroupOrEveryoneAreKept() throws Exception {
        openSession();
        Peer desktop = new Peer("desktop-1");
        // Kept are messages to everyone, messages to a group naming Reception, and one sent by
        // Reception from a desktop; the one addressed only to Nurse is dropped.
        desktop.send("clinic-demo", message("Doctor", "ROOM-1", "for the nurse", "Nurse"));
        desktop.send("clinic-demo", message("Doctor", "ROOM-1", "for everyone"));
        Message group = message("Doctor", "ROOM-1", "for the group");
        group.sendToAll = false;
        group.setDestinationNamesArray(new HashSet<>(Arrays.asList("Reception")));
        desktop.send("clinic-demo", group);
        desktop.send("clinic-demo", message("Reception", "ROOM-3", "from me at a desktop", "Doctor"));
        await("messages", () -> bodies().contains("from me at a desktop"));
        // The app's own send to everyone comes back on the clinic channel but is shown only once.
        send("own echo");
        await("echo", () -> history("clinic-demo").contains("own echo"));
        // Waiting for this last message shows that the dropped one had its chance to arrive first.
        desktop.send(OWN_CHANNEL, message("Doctor", "ROOM-1", "last", "Reception"));
        await("last message", () -> bodies().contains("last"));

        assertEquals(Arrays.asList("for everyone", "for the group", "from me at a desktop", "own echo", "last"), bodies());
        // The message from Reception at a desktop counts as sent by this user, both on screen and
        // in the database.
        assertTrue(shown().get(2).sentByMe);
        assertEquals(5, DatabaseHelper.getInstance().getAllMessages().size());
        assertTrue(DatabaseHelper.getInstance().getAllMessages().get(2).sentByMe);
    }

    @Test
    public void clearHistoryEmptiesListAndStore() throws Exception {
        openSession();
        send("hello");
        // The list and the database are both empty right after the menu click.
        shadowOf(main).clickMenuItem(R.id.action_clear_history);
        assertTrue(shown().isEmpty());
        assertTrue(DatabaseHelper.getInstance().getAllMessages().isEmpty());
    }

    @Test
    public void logOutFromSettingsClearsTheSessionAndShowsLogin() throws Exception {
        openSession();
        new Peer("phone-1").setState("Nurse", "Nurse", "Nurse", true);
        await("user list", () -> users().contains("Phone:Nurse"));
        send("hello");
        String token = FirebaseInstanceId.getInstance().getToken();
        // Push registration for both channels must finish before logging out, so that its removal
        // can be checked.
        await("push", () -> server.pushChannels(token).size() == 2);

        openSettings();
        clickSetting("Log out");
        confirm();
        // Log out is confirmed by a dialog and completes in the background, so both steps are
        // waited for.
        await("log out", () -> PubNubController.getInstance().cachedCredentials == null);
        await("stores cleared", () -> DatabaseHelper.getInstance().getAllUserListItems().isEmpty());

        // Logging out finishes settings, removes the push channels, forgets the credentials but
        // keeps the email for the next login, and empties both stores.
        assertTrue(settings.isFinishing());
        assertTrue(server.pushChannels(token).isEmpty());
        assertNull(Credentials.getStoredCredentials());
        assertEquals("reception@clinic.example", Preferences.getInstance().getString("email_address"));
        assertTrue(DatabaseHelper.getInstance().getAllMessages().isEmpty());
        // Settings is torn down, then main returns to front and starts login since no one is
        // logged in.
        controller(settings).pause().stop().destroy();
        mainController.restart();
        startNext(LoginActivity.class);
    }

    @Test
    public void logOutWithoutAPushTokenStillClearsTheSession() throws Exception {
        // The instance's token field is emptied by reflection so the session runs without a push
        // token; the finally block restores it because the instance outlives the test.
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        Object issued = token.get(FirebaseInstanceId.getInstance());
        token.set(FirebaseInstanceId.getInstance(), null);
        try {
            openSession();
            openSettings();
            clickSetting("Log out");
            confirm();
            await("log out", () -> PubNubController.getInstance().cachedCredentials == null);
            assertNull(Credentials.getStoredCredentials());
        } finally {
            token.set(FirebaseInstanceId.getInstance(), issued);
        }
    }

    @Test
    public void forgettingAPhoneRemovesItFromListAndStore() throws Exception {
        openSession();
        new Peer("phone-1").setState("Nurse", "Nurse", "Nurse", true);
        await("user list", () -> users().contains("Phone:Nurse"));

        // The first long click's dialog is left open while main is recreated, as on rotation; the
        // reset drops it and the long click is repeated on the new screen.
        userView("Phone:Nurse").performLongClick();
        ActivityController<MainActivity> rotated = controller(main).recreate();
        main = rotated.get();
        ShadowAlertDialog.reset();
        await("user list", () -> users().contains("Phone:Nurse"));
        userView("Phone:Nurse").performLongClick();
        confirm();
        // Confirming removes the phone from the list and from the database.
        await("phone removed", () -> !users().contains("Phone:Nurse"));
        assertTrue(DatabaseHelper.getInstance().getAllUserListItems().isEmpty());
    }

    @Test
    public void tokenRefreshRegistersPushAgain() throws Exception {
        openSession();
        String token = FirebaseInstanceId.getInstance().getToken();
        await("push", () -> server.pushChannels(token).size() == 2);
        // A separate client removes both push registrations, so only onTokenRefresh can bring them
        // back.
        new Peer("fcm").pubnub.removePushNotificationsFromChannels().deviceId(token).pushType(PNPushType.GCM)
                .channels(Arrays.asList("clinic-demo", OWN_CHANNEL)).sync();
        assertTrue(server.pushChannels(token).isEmpty());

        // onTokenRefresh on a newly created service registers the same token for both channels
        // again.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        await("push again", () -> server.pushChannels(token).size() == 2);
    }
}
