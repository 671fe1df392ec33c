/*
 * Wraps one PubNub client: the constructor picks the publish and subscribe key pair by comparing
 * the current time with a fixed changeover instant. It then builds the client with the device ID
 * as UUID and linear reconnection, and registers a listener that forwards every status, message
 * and presence event to the overridable onStatus, onMessage and onPresence hooks. Subclasses put
 * their handling in those hooks, then use subscribe and publish on the same client. disconnect
 * unsubscribes from all channels before closing the connection.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNReconnectionPolicy;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PubNubSession {
    public static final String PUBNUB_GLOBAL_CHANNEL = "91bwye2ey5t6rz5e";
    public  PubNub pubnub;

    private static final String PUBNUB_PUBLISH_KEY_NEW = "YOUR_PUBNUB_PUBLISH_KEY_NEW";
    private static final String PUBNUB_PUBLISH_KEY_OLD = "YOUR_PUBNUB_PUBLISH_KEY_OLD";
    private static final String PUBNUB_SUBSCRIBE_KEY_NEW = "YOUR_PUBNUB_SUBSCRIBE_KEY_NEW";
    private static final String PUBNUB_SUBSCRIBE_KEY_OLD = "YOUR_PUBNUB_SUBSCRIBE_KEY_OLD";
    private static final Date PUBNUB_KEY_CHANGEOVER_DATE;

    static {
        // Computed once when the class loads, so every session compares against the same instant.
        PUBNUB_KEY_CHANGEOVER_DATE = GetChangeoverDate();
    }

    private static final Date GetChangeoverDate() {
        // No time zone is set, so the pattern is read in the device's default zone and the
        // changeover instant moves with it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date startDate = null;
        try {
            startDate = dateFormat.parse("2019/10/01 01:00");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Calendar round trip hands back a Date holding the same instant as the parsed one.
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);

        return c.getTime();
    }


    /**
     * Flag toggled by connect and disconnect; nothing in this class reads it.
     */
    public Boolean connected = false;

    public PubNubSession() {
        init();
    }

    private void init() {
        String pubnubPublishKey;
        String pubnubSubscribeKey;

        Date now = new Date();
        // Keys are chosen only here, at construction, so a session built before the changeover
        // keeps the old pair until a new session is made. At exactly the changeover millisecond
        // the strict less-than still picks the old keys.
        if (PUBNUB_KEY_CHANGEOVER_DATE.getTime() < now.getTime()) {
            pubnubPublishKey = PUBNUB_PUBLISH_KEY_NEW;
            pubnubSubscribeKey = PUBNUB_SUBSCRIBE_KEY_NEW;
        } else {
            pubnubPublishKey = PUBNUB_PUBLISH_KEY_OLD;
            pubnubSubscribeKey = PUBNUB_SUBSCRIBE_KEY_OLD;
        }

        PNConfiguration configuration =
            new PNConfiguration()
                .setPublishKey(pubnubPublishKey)
                .setSubscribeKey(pubnubSubscribeKey)
                .setUuid(Credentials.deviceID)
                .setReconnectionPolicy(PNReconnectionPolicy.LINEAR);
        // Points the SDK at another host:port without TLS, such as the stand-in server in stubs/.
        String origin = System.getProperty("pubnub.origin");
        if (origin != null) {
            configuration.setOrigin(origin).setSecure(false);
        }

        pubnub = new PubNub(configuration);

        pubnub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
                PubNubSession.this.onStatus(status);
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                PubNubSession.this.onMessage(message);
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                PubNubSession.this.onPresence(presence);
            }
        });
    }

    /**
     * Only sets the flag; it does not subscribe to anything.
     */
    public void connect() {
        connected = true;
    }

    public void subscribe(List<String> channel_array) {
        // withPresence also delivers join and leave events for these channels to onPresence.
        pubnub.subscribe().channels(channel_array).withPresence().execute();
    }

    public void logOut() {
        disconnect();
    }

    public void disconnect() {
        connected = false;
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.disconnect();
        }
    }


    public void publish(String channel, HashMap<String, Object> message, PNCallback<PNPublishResult> callback) {
        pubnub.publish().message(message).channel(channel).async(callback);
    }

    @SuppressWarnings("UnusedParameters")   // overridden in a subclass
    public void onMessage(PNMessageResult message) {
    }

    @SuppressWarnings("UnusedParameters")
    public void onPresence(PNPresenceEventResult presence) {
    }

    public void onStatus(PNStatus status) {
    }
}
