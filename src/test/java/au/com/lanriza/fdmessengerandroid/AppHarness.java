/*
 * Base class for the app's Robolectric tests that returns process-wide state to a first-run state
 * before every test and gives helpers for driving the screens. startFresh clears the app's
 * singletons by reflection, starts a local PubNubServer on a free port and sets the PubNub origin
 * property to it. closeAll tears down every activity and peer the test made, then the server.
 * Peers are extra PubNub clients on the same server that subscribe, set presence state and publish
 * as other devices would. await runs the main looper repeatedly while SDK and server threads do
 * their work.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.util.Base64;

import au.com.lanriza.fdmessengerandroid.activities.MainActivity;
import au.com.lanriza.fdmessengerandroid.activities.SettingsActivity;
import au.com.lanriza.fdmessengerandroid.adapters.UserListAdapter;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.PrivateChannel;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.helpers.PayloadHelper;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.DatabaseHelper;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;
import au.com.lanriza.fdmessengerandroid.notifications.NotificationController;

import com.google.gson.JsonElement;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.PubNubServer;

/**
 * Starts each test as a fresh install of the app would run: the app's singletons are reset, the
 * device has an ANDROID_ID, and PubNub points at a new stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Credentials used by loggedIn and openSession; its channel field is the clinic channel on
     * which Peer.setState sets presence.
     */
    protected static final Credentials RECEPTION = new Credentials("reception@clinic.example", "Reception",
            "clinic-demo", "Demo Clinic", "1 Example Street\nSydney NSW 2000\nAustralia");

    protected Application app;
    protected PubNubServer server;
    /**
     * Every controller built by start, in start order; closeAll walks it newest first and
     * controller searches it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Every Peer built in the current test, so that closeAll can unsubscribe and destroy their
     * clients.
     */
    private final List<Peer> peers = new ArrayList<>();
    protected MainActivity main;
    /**
     * Set by openSettings to the main screen's controller after it is stopped, so a test can
     * restart main once settings has closed.
     */
    protected ActivityController<MainActivity> mainController;
    protected SettingsActivity settings;

    @Before
    public void startFresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the emulated device an ANDROID_ID for the app to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5bd2a1c0ffee1234");
        // Port 0 lets the server pick a free port; getPort reports it for the origin below and for
        // every Peer.
        server = new PubNubServer(0, Paths.get("stubs/server/accounts.json"));
        // Set before loggedIn builds a new PubNubController; each Peer uses the same host and port
        // through setOrigin.
        System.setProperty("pubnub.origin", "127.0.0.1:" + server.getPort());
        // Static singletons outlive a test in the same JVM, so each one is cleared here so that
        // nothing tied to the previous test's Application is reused.
        setStatic(Preferences.class, "ourInstance", null);
        setStatic(DatabaseHelper.class, "ourInstance", null);
        Credentials.deviceID = null;
        PrivateChannel.setInstance(null);
        // Notification state and the All Users entry's selection are static as well; All Users
        // starts selected, which selectionKeepsAllUsersExclusive expects.
        NotificationController.isActive = false;
        NotificationController.clearMessages(app);
        UserListItem.allUsersItem.selected = true;
        // Ends with no stored credentials, so starting MainActivity on its own leads to login, as
        // LoginTest relies on.
        loggedIn(null);
    }

    @After
    public void closeAll() {
        // Newest first, so an activity opened over another is torn down before the one under it.
        Collections.reverse(controllers);
        for (ActivityController<?> controller : controllers) {
            // Activities a test already destroyed are skipped, as settings is in
            // logOutFromSettingsClearsTheSessionAndShowsLogin.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (Peer peer : peers) {
            // Peers are unsubscribed and destroyed before the server closes, so their clients stop
            // before the server they talk to goes away.
            peer.pubnub.unsubscribeAll();
            peer.pubnub.forceDestroy();
        }
        server.close();
    }

    /** Another client of the clinic's channels (a desktop or another phone), with its own uuid. */
    protected class Peer {
        public final PubNub pubnub;
        public final List<Message> received = Collections.synchronizedList(new ArrayList<>());
        /**
         * Written by the SDK's callback thread and read on the test thread inside await, hence
         * volatile.
         */
        private volatile boolean connected;

        public Peer(String uuid, String... channels) {
            pubnub = new PubNub(new PNConfiguration().setSubscribeKey("sub").setPublishKey("pub").setUuid(uuid)
                    .setOrigin("127.0.0.1:" + server.getPort()).setSecure(false));
            peers.add(this);
            // A peer with no channels only sets state, publishes or reads history, so it needs no
            // listener and no wait.
            if (channels.length == 0) {
                return;
            }
            pubnub.addListener(new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                    // The |= keeps the flag true once any status reports connected, even if a
                    // later status has another category.
                    connected |= status.getCategory() == PNStatusCategory.PNConnectedCategory;
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    // received is synchronized because the SDK adds to it from its own thread
                    // while the test reads it.
                    received.add(decoded(message.getMessage()));
                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                }
            });
            pubnub.subscribe().channels(Arrays.asList(channels)).execute();
            // Waits for the subscription to be live, so nothing the test publishes afterwards is
            // missed by this peer.
            await("peer " + uuid + " to subscribe", () -> connected);
        }

        /**
         * Builds presence state in the fields the app reads. For example, setState("Doctor",
         * "ROOM-1", "ROOM-1", false) lists as User:Doctor and Desktop:ROOM-1 in SessionTest, and
         * IsiPhone true turns the entry into a phone.
         */
        public void setState(String sourceUser, String sourceName, String channel, boolean isPhone) throws PubNubException {
            Map<String, Object> state = new HashMap<>();
            state.put("UUID", pubnub.getConfiguration().getUuid());
            state.put("UniqueID", 77);
            state.put("SourceIP", "|");
            state.put("SourceUser", sourceUser);
            state.put("SourceName", sourceName);
            state.put("Channel", channel);
            state.put("IsiPhone", isPhone);
            // State always goes on RECEPTION.channel, whichever channels the peer subscribed to;
            // sync() blocks until the call returns.
            pubnub.setPresenceState().channels(Collections.singletonList(RECEPTION.channel)).state(state).sync();
        }

        public void send(String channel, Message message) throws PubNubException {
            // The payload is built with the app's own PayloadHelper, so the app decodes it the
            // same way it decodes what it publishes itself.
            pubnub.publish().channel(channel).message(PayloadHelper.createMessagePayload(message, false)).sync();
        }
    }

    /** The message in a payload as the app publishes it. */
    protected static Message decoded(JsonElement payload) {
        // The message travels as a Base64 string under pn_other; it is Base64-decoded first and
        // then handed to PayloadHelper.decodeMessage.
        String encoded = payload.getAsJsonObject().get("pn_other").getAsString();
        return new Message(PayloadHelper.decodeMessage(Base64.decode(encoded, Base64.DEFAULT)));
    }

    /** A message as a desktop's or another phone's messenger sends it. */
    protected static Message message(String sourceUser, String sourceName, String body, String... toUsers) {
        Message message = new Message();
        // The id comes from the body's hash, so two messages with the same body share a uniqueID.
        message.uniqueID = body.hashCode();
        message.timestamp = new Date();
        message.sourceUser = sourceUser;
        message.sourceName = sourceName;
        message.setDestinationUsersArray(new HashSet<>(Arrays.asList(toUsers)));
        // Group names start empty; onlyMessagesForThisUserTheirGroupOrEveryoneAreKept sets them
        // afterwards for its group message.
        message.setDestinationNamesArray(new HashSet<>());
        message.isPhone = false;
        // With no recipients the message goes to everyone; message("Doctor", "ROOM-1", "to
        // everyone") has sendToAll true and an empty destination set.
        message.sendToAll = toUsers.length == 0;
        message.priority = false;
        message.sentByMe = false;
        message.body = body;
        return message;
    }

    /** Opens the main screen logged in as Reception, once it is connected. */
    protected MainActivity openSession() throws Exception {
        // Credentials and a new PubNubController are stored before MainActivity starts, so it
        // opens the session and not login.
        loggedIn(RECEPTION);
        main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        EditText input = main.findViewById(R.id.input_text_box);
        // The send button stays disabled while the box is empty, so one character is typed so that
        // the button's enabled state reflects the connection; the box is emptied once connected.
        input.setText("x");
        await("connection", () -> main.findViewById(R.id.send_button).isEnabled());
        input.setText("");
        return main;
    }

    protected RecyclerView list(int id) {
        // Each list is a fragment whose root view is the RecyclerView; id is the fragment's id in
        // the main layout.
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(id).getView();
    }

    protected List<String> users() {
        List<String> users = new ArrayList<>();
        for (UserListItem item : ((UserListAdapter) list(R.id.content_user_list).getAdapter()).items) {
            // Entries read as deviceType:name; the all-users entry has an empty name and reads
            // "AllUsers:".
            users.add(item.deviceType + ":" + item.getName());
        }
        return users;
    }

    protected void send(String text) {
        ((EditText) main.findViewById(R.id.input_text_box)).setText(text);
        main.findViewById(R.id.send_button).performClick();
    }

    protected void confirm() {
        // getLatestAlertDialog keeps returning the last dialog shown until
        // ShadowAlertDialog.reset, so a dialog from earlier in the test also ends this wait.
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens settings from the main screen's menu; the main screen stops as Android stops it. */
    protected SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click only records a start request; pausing and stopping main here does what
        // Android does when settings covers it, and the controller is kept so a test can restart
        // main.
        mainController = controller(main).pause().stop();
        settings = (SettingsActivity) startNext(SettingsActivity.class);
        return settings;
    }

    protected PreferenceFragment settingsFragment() {
        // The preference screen is a framework PreferenceFragment placed in the activity's content
        // view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the settings entry with this title. */
    protected void clickSetting(String title) {
        ListView list = settingsFragment().getView().findViewById(android.R.id.list);
        // Matches on contained text, so the first row whose text includes title is the one
        // clicked.
        shadowOf(list).clickFirstItemContainingText(title);
    }

    /** Sets what an earlier run of the app left stored: these credentials, or none. */
    protected void loggedIn(Credentials credentials) throws Exception {
        Preferences.setContext(app);
        Credentials.setStoredCredentials(credentials);
        Preferences preferences = Preferences.getInstance();
        // The privacy notice counts as read only when credentials are given; the compatibility
        // notice value is stored so the notice dialog doesn't show, and MainScreenTest removes it
        // to make the notice show.
        preferences.setString("read_privacy_policy", credentials == null ? null : "true");
        preferences.setString("last_compatibility_notice", "17.0.5");
        preferences.apply();
        // PubNubController's no-argument constructor is private, so the fresh singleton is made by
        // reflection.
        Constructor<PubNubController> constructor = PubNubController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(PubNubController.class, "ourInstance", constructor.newInstance());
        // Cleared again so that the next getInstance builds a new Preferences instead of handing
        // back this one.
        setStatic(Preferences.class, "ourInstance", null);
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume to visible before it is
        // tracked.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                // Safe to cast because the controller holds this very activity, whose class is T.
                @SuppressWarnings("unchecked") ActivityController<T> found = (ActivityController<T>) controller;
                return found;
            }
        }
        // Only activities started through start or startNext are tracked.
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Starts the activity that the app asked Android to start last, as Android would. */
    protected Activity startNext(Class<? extends Activity> expected) {
        // Takes the next start request Robolectric recorded on the application; null means the app
        // started nothing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return start(expected, intent);
    }

    /** Runs what the main looper has queued. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for twenty seconds at most. */
    protected void await(String what, BooleanSupplier condition) {
        // The deadline counts from the first call; the condition is checked after each idle so
        // that work posted by background threads runs first.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause gives SDK and server threads time between looper runs; an
                // interrupt becomes an AssertionError and fails the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, private ones included;
        // passing null as the target sets a static field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
