/*
 * Runs one user's messaging session over PubNub on two channels: a shared group channel named by
 * the credentials' channel, and a per-user channel "<channel>_<displayName>". connect subscribes
 * to both and registers them for push. Live messages and history replays both go through
 * handleReceivedMessage, which filters them, stores them through DatabaseHelper and notifies the
 * callback. Presence state on the group channel feeds the UserList, and sendMessage stores a
 * message locally before publishing it to the recipients' per-user channels. setCallback must be
 * called before connect, since connect and most responses use the callback without a null check.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import android.util.Base64;
import android.util.Log;

import au.com.lanriza.fdmessengerandroid.connection.PrivateChannelCallback.ErrorType;
import au.com.lanriza.fdmessengerandroid.helpers.PayloadHelper;
import au.com.lanriza.fdmessengerandroid.model.DatabaseHelper;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserList;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.presence.PNHereNowChannelData;
import com.pubnub.api.models.consumer.presence.PNHereNowOccupantData;
import com.pubnub.api.models.consumer.presence.PNHereNowResult;
import com.pubnub.api.models.consumer.presence.PNSetStateResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PrivateChannel extends PubNubSession {
    private final String TAG = "PrivateChannel";

    private static final double MAX_UNIQUE_ID = Integer.MAX_VALUE;

    /**
     * Shared instance reached through getInstance/setInstance; it stays null until setInstance is
     * called.
     */
    private static PrivateChannel ourInstance;

    public Boolean loggingOut = false;
    public UserList userList;

    private Credentials credentials;
    private ArrayList<String> channels;
    private PrivateChannelCallback callback;
    /**
     * Random per-instance number in [0, Integer.MAX_VALUE). It is put into sent messages and
     * presence state, and handleReceivedMessage compares it to drop live echoes of messages this
     * instance published.
     */
    private int uniqueID = (int) Math.floor(Math.random() * MAX_UNIQUE_ID);

    public PrivateChannel(Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * hereNow true or a null postfix gives the bare group channel; otherwise the postfix is
     * appended, e.g. channel "c1", postfix "desk", hereNow false gives "c1_desk".
     */
    private static String getChannelName(String channel, String postfix, Boolean hereNow) {
        if (!hereNow && postfix != null) {
            return channel + "_" + postfix;
        } else {
            return channel;
        }
    }

    //region getInstance, setInstance, setCallback, connect, logOut
    public static PrivateChannel getInstance() {
        return ourInstance;
    }

    public static void setInstance(PrivateChannel value) {
        ourInstance = value;
    }

    public void setCallback(PrivateChannelCallback callback) {
        this.callback = callback;
        // All stored messages are delivered at once, so local history is shown before any network
        // result arrives.
        this.callback.onRetrieveStoredMessages(DatabaseHelper.getInstance().getAllMessages());
    }

    @Override
    public void connect() {
        super.connect();

        // Once logOut has set loggingOut, the base connect still runs, but no resubscription or
        // push registration follows.
        if (this.loggingOut) {
            return;
        }

        // Each connect starts from an empty list; getHereNow and presence events fill it again.
        this.userList = new UserList();
        this.callback.onUserListUpdate(userList);

        this.channels = new ArrayList<>();
        // Index 0 is the group channel and index 1 the per-user channel; enablePush and
        // disablePush both use this list, so push covers the same two channels that are
        // subscribed.
        this.channels.add(PrivateChannel.getChannelName(this.credentials.channel, null, true));
        this.channels.add(PrivateChannel.getChannelName(this.credentials.channel, this.credentials.displayName, false));
        this.subscribe(this.channels);

        this.enablePush();
    }

    @Override
    public void logOut() {
        // Set before the asynchronous push removal, so a connect or enablePush during that call
        // does nothing.
        this.loggingOut = true;
        this.disablePush(new PNCallback<PNPushRemoveChannelResult>() {
            @Override
            public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
                // On failure the base session, the cache and the stored credentials are left
                // untouched, and loggingOut stays true.
                if (status.isError()) {
                    Log.e("PrivateChannel", "Push disable error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                    PrivateChannel.this.callback.onError(PrivateChannelCallback.ErrorType.ServiceIssue);
                    return;
                }

                // The session is closed first, then the cached and stored credentials are cleared,
                // and the UI is told only after that.
                PrivateChannel.super.logOut();
                PubNubController.getInstance().clearCache();

                Credentials.logOut();

                PrivateChannel.this.callback.onLogout();
            }
        });
    }
    //endregion

    private Message handleReceivedMessage(JsonElement message, long timetoken, Boolean fromHistory) {
        JsonElement payload;

        // The encoded payload comes in one of two forms: a non-primitive JSON value read as a byte
        // array and turned into UTF-8 text, or a primitive string that is Base64-decoded to bytes.
        JsonElement dataElement = message.getAsJsonObject().get("pn_other");
        if (!dataElement.isJsonPrimitive()) {
            payload = PayloadHelper.decodeMessage(new String(new Gson().fromJson(dataElement, byte[].class), StandardCharsets.UTF_8));
        } else {
            payload = PayloadHelper.decodeMessage(Base64.decode(dataElement.getAsString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        }

        // A payload without a UniqueID is rejected, so nothing is stored or reported.
        if (payload == null || payload.getAsJsonObject().get("UniqueID") == null) {
            Log.w(TAG,"Invalid message received");
            return null;
        }

        // PubNub timetokens count units of 100 ns, so dividing by 10000 gives milliseconds, e.g.
        // 15000000000012345 gives 1500000000001.
        Date timestamp = new Date(timetoken / 10000);
        Message value = new Message(payload,timestamp);

        boolean sentByMe = value.sentByMe || this.credentials.displayName.equals(value.sourceUser);
        boolean sentToYou = value.getDestinationUsersArray().contains(this.credentials.displayName);
        boolean sentToYourGroup = value.getDestinationNamesArray().contains(this.credentials.displayName);
        boolean sentToEveryone = value.sendToAll && !sentByMe;
        boolean sourceIsYou = value.sourceUser.contains(this.credentials.displayName);
        boolean sourceIsYourGroup = value.sourceName.contains(this.credentials.displayName);
        // Forced true for history, so a message this instance published is still kept when it
        // comes back from history.
        boolean notSentByThisDevice = fromHistory || value.uniqueID != this.uniqueID;

        // from this device, or not to this user/group and not to everyone
        if (!notSentByThisDevice || (!fromHistory && !(sentToEveryone || sentToYou || sentToYourGroup || sourceIsYou || sourceIsYourGroup))) {
            // Only live messages end here: either echoes of this instance's own publishes, or
            // messages that are not for this user or group and not to everyone. A history entry
            // never returns here, so every valid history entry is stored and returned.
            return null;
        }


        // Set before storing, so a replayed message keeps the sent look.
        if (sentByMe) {
            value.sentByMe = true;
        }

        DatabaseHelper.getInstance().insertMessage(value);

        // History messages are reported together by getHistory instead of one at a time.
        if (!fromHistory) {
            this.callback.onReceiveMessage(value);
        }

        return value;
    }

    public void resume() {
        // The order is resubscribe, then take a presence snapshot, then fetch missed messages.
        this.connect();
        this.getHereNow();
        this.getHistory();
    }

    public void getHistory() {
        // The bound is the newest stored time plus 1000 ms, converted to timetoken units. For
        // example, 1500000000000 ms gives 15000000010000000. With nothing stored the bound is 0.
        Date lastDate = DatabaseHelper.getInstance().getLastMessageTime();
        long since;
        if (lastDate == null) {
            since = 0;
        } else {
            since = (lastDate.getTime() + 1000) * 10000;
        }

        // Collects the accepted entries from both fetches; it is filled only in the inner
        // callback.
        ArrayList<Message> newMessages = new ArrayList<>();

        // The two fetches are chained, each for at most 100 entries: first the group channel, then
        // the per-user channel once the first has succeeded. An error in either abandons the
        // refresh without calling onReceiveHistoryMessages.
        this.pubnub.history().channel(PrivateChannel.getChannelName(this.credentials.channel, null, true)).includeTimetoken(true).end(since).count(100).async(new PNCallback<PNHistoryResult>() {
            @Override
            public void onResponse(PNHistoryResult result, PNStatus status) {
                if (status.isError()) {
                    Log.w(TAG,"History error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                    return;
                }

                final ArrayList<PNHistoryItemResult> rawResults = new ArrayList<>();
                rawResults.addAll(result.getMessages());

                PrivateChannel.this.pubnub.history().channel(PrivateChannel.getChannelName(PrivateChannel.this.credentials.channel, PrivateChannel.this.credentials.displayName, false)).includeTimetoken(true).end(since).count(100).async(new PNCallback<PNHistoryResult>() {
                    @Override
                    public void onResponse(PNHistoryResult user, PNStatus status) {
                        if (status.isError()) {
                            Log.w(TAG,"History error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                            return;
                        }
                        rawResults.addAll(user.getMessages());

                        // Merging and sorting by timetoken, ascending, means messages from both
                        // channels are handled oldest first.
                        Collections.sort(rawResults, new Comparator<PNHistoryItemResult>() {
                            @Override
                            public int compare(PNHistoryItemResult left, PNHistoryItemResult right) {
                                return left.getTimetoken().compareTo(right.getTimetoken());
                            }
                        });

                        for (PNHistoryItemResult next : rawResults) {
                            Message value = PrivateChannel.this.handleReceivedMessage(next.getEntry(), next.getTimetoken(), true);
                            if (value != null) {
                                newMessages.add(value);
                            }
                        }
                        // Called even when no entry was accepted, in which case the list is empty.
                        PrivateChannel.this.callback.onReceiveHistoryMessages(newMessages);
                    }
                });
            }
        });
    }

    /**
     * The message is stored and shown before anything is published, so it stays visible even if
     * every publish fails. Publishing to the chosen per-user channels and to this user's own or
     * the group channel happens afterwards.
     */
    public void sendMessage(String text, Boolean sendToAll) {

        HashSet<UserListItem> selected = this.userList.getSelected();

        Message message = PayloadHelper.createMessage(text, sendToAll, selected, this.uniqueID, this.credentials);
        message.sentByMe = true;
        // Starts as sendToAll and becomes true if any selected item's device sourceUser equals
        // this user's display name; it decides below whether the copy on this user's own channel
        // is published.
        boolean sentByMe = message.sendToAll;

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        databaseHelper.insertMessage(message);
        this.callback.onReceiveMessage(message);

        HashSet<String> selectedChannels = new HashSet<String>();
        // A send-to-all message adds no per-recipient channels and goes only to the group channel
        // below.
        if (!message.sendToAll) {
            for (UserListItem next : selected) {
                sentByMe = sentByMe || this.credentials.displayName.equals(next.device.sourceUser);

                // User and Desktop items map to the item's channel, Phone to its device's
                // sourceUser, and UserAndPhone to both. The HashSet keeps one publish per channel
                // when several items map to the same one.
                switch (next.deviceType) {
                    case User:
                        selectedChannels.add(PrivateChannel.getChannelName(this.credentials.channel, next.channel, false));
                        break;
                    case Phone:
                        selectedChannels.add((PrivateChannel.getChannelName(this.credentials.channel, next.device.sourceUser, false)));
                        break;
                    case Desktop:
                        selectedChannels.add((PrivateChannel.getChannelName(this.credentials.channel, next.channel, false)));
                        break;
                    case UserAndPhone:
                        selectedChannels.add((PrivateChannel.getChannelName(this.credentials.channel, next.device.sourceUser, false)));
                        selectedChannels.add((PrivateChannel.getChannelName(this.credentials.channel, next.channel, false)));
                        break;
                    default:
                        break;
                }
            }
        }

        // Recipient copies are built with the flag set to true, while the copy further down passes
        // message.sendToAll, so for directed messages the two payloads are built differently.
        HashMap<String, Object> payload = PayloadHelper.createMessagePayload(message, true);
        for (String next : selectedChannels) {

            // Publish failures are only logged; the stored message is not changed or retried.
            this.pubnub.publish().
                    channel(next).
                    message(payload).
                    async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            if (status.isError()) {
                                Log.w(TAG,"Publish error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                            }
                        }
                    });
        }

        // Send-to-all goes to the group channel. A directed message goes to this user's own
        // channel, and only when no selected item's device belongs to this user.
        String channel = message.sendToAll ? PrivateChannel.getChannelName(this.credentials.channel, null, true) : PrivateChannel.getChannelName(this.credentials.channel, this.credentials.displayName, false);
        if (message.sendToAll || !sentByMe) {
            this.pubnub.publish().
                    channel(channel).
                    message(PayloadHelper.createMessagePayload(message, message.sendToAll)).
                            async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            if (status.isError()) {
                                Log.w(TAG,"Publish error: " + status.getAffectedChannels() + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                                return;
                            }
                            // The stored timestamp is replaced with the server's, rounded up to
                            // milliseconds plus 1000 ms. For example, 15000000000012345 gives
                            // 1500000001002. Messages not published here, or whose publish failed,
                            // keep their local time.
                            message.timestamp = new Date(((long) Math.ceil(result.getTimetoken() / 10000.0)) + 1000);
                            databaseHelper.updateMessageTimestamp(message);
                        }
                    });
        }
    }

    /**
     * Does nothing while logging out or before Firebase has a token. Otherwise it registers the
     * channels set by connect for GCM push, so it relies on connect having run. Errors are only
     * logged.
     */
    public void enablePush() {
        if (this.loggingOut) {
            return;
        }

        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            return;
        }

        this.pubnub.addPushNotificationsOnChannels().deviceId(token).channels(this.channels).pushType(PNPushType.GCM).async(new PNCallback<PNPushAddChannelResult>() {
            @Override
            public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                if (status.isError()) {
                    Log.e("PrivateChannel", "Push enable error: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                }
            }
        });
    }

    /**
     * Without a token nothing is registered, so the callback is told at once that the removal
     * succeeded.
     */
    public void disablePush(PNCallback<PNPushRemoveChannelResult> callback) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            Log.w("PrivateChannel", "Attempted to unsubscribe from push without having a push token.");
            callback.onResponse(null, PNStatus.builder().error(false).build());
            return;
        }

        // Removes push from the same channels that enablePush registered, and the library passes
        // its result straight to the given callback.
        this.pubnub.removePushNotificationsFromChannels().deviceId(token).channels(this.channels).pushType(PNPushType.GCM).async(callback);
    }

    @Override
    public void onStatus(PNStatus status) {
        PNStatusCategory category = status.getCategory();

        if (status.isError()) {
            Log.e("PrivateChannel", "Connection error: " + category.toString() + ", " + status.getErrorData().getInformation());
        }

        if (!this.connected) {
            return;
        }

        ErrorType errorType = ErrorType.None;
        switch (status.getCategory()) {
            case PNAccessDeniedCategory:
                errorType = PrivateChannelCallback.ErrorType.AccessDenied;
                break;
            case PNBadRequestCategory:
            case PNUnknownCategory:
            case PNCancelledCategory:
            case PNTLSConnectionFailedCategory:
            case PNMalformedFilterExpressionCategory:
            case PNMalformedResponseCategory:
            case PNDecryptionErrorCategory:
            case PNRequestMessageCountExceededCategory:
                errorType = ErrorType.ServiceIssue;
                break;
            case PNTimeoutCategory:
            case PNUnexpectedDisconnectCategory:
            case PNNetworkIssuesCategory:
                errorType = ErrorType.NetworkIssue;
                break;
            case PNTLSUntrustedCertificateCategory:
                errorType = ErrorType.SecurityIssue;
                break;
            case PNConnectedCategory:
            case PNReconnectedCategory:
                errorType = ErrorType.Connected;
                this.sendPresence();
                break;
            default:
                break;
        }

        if (errorType != ErrorType.None) {
            this.callback.onError(errorType);
        }
    }

    @Override
    public void onMessage(PNMessageResult result) {
        this.handleReceivedMessage(result.getMessage(), result.getTimetoken(), false);
    }

    @Override
    public void onPresence(PNPresenceEventResult result) {
        // Only events on the bare group channel count, and events carrying this device's own
        // deviceID are ignored.
        if (!result.getChannel().equals(this.credentials.channel)) {
            return;
        }

        String device = result.getUuid();
        if (device.equals(Credentials.deviceID)) {
            return;
        }

        String event = result.getEvent();

        // A state-change adds or updates the entry, and a leave or timeout removes it. Other
        // events, such as a join without state, leave the list unchanged until state arrives.
        if (event.equals("state-change")) {
            this.userList.update(device, result.getState());
            this.callback.onUserListUpdate(this.userList);
        } else if (event.equals("leave") || event.equals("timeout")) {
            this.userList.handleLeave(device);
            this.callback.onUserListUpdate(this.userList);
        }
    }

    public void networkStateChanged(Boolean value) {
        // Regaining the network triggers a reconnect; losing it only reports NetworkIssue and
        // leaves the subscription alone.
        if (value) {
            this.pubnub.reconnect();
        } else {
            this.callback.onError(ErrorType.NetworkIssue);
        }
    }

    /**
     * Sets this instance's presence state, built from uniqueID and the credentials, on the group
     * channel. Other clients read it through getHereNow and state-change events.
     */
    private void sendPresence() {
        HashMap<String, Object> payload = PayloadHelper.createStatePayload(this.uniqueID, this.credentials);

        this.pubnub.
                setPresenceState().
                channels(Collections.singletonList(PrivateChannel.getChannelName(this.credentials.channel, null, true))).
                state(payload).
                async(new PNCallback<PNSetStateResult>() {
                    @Override
                    public void onResponse(PNSetStateResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.w(TAG,"Error setting presence: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                        }
                    }
                });
    }

    /**
     * Takes a snapshot of the group channel's occupants with their state. Occupants without state,
     * and those whose state "Channel" equals this user's display name, are skipped. The callback
     * fires once for each added occupant rather than once at the end.
     */
    public void getHereNow() {
        this.pubnub.
                hereNow().
                includeState(true).
                includeUUIDs(true).
                channels(Collections.singletonList(PrivateChannel.getChannelName(this.credentials.channel, null, true))).
                async(new PNCallback<PNHereNowResult>() {
                    @Override
                    public void onResponse(PNHereNowResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.w(TAG,"Error getting presence: " + status.getCategory().toString() + ", " + status.getErrorData().getInformation());
                            return;
                        }

                        Collection<PNHereNowChannelData> channels = result.getChannels().values();
                        for (PNHereNowChannelData next : channels) {
                            List<PNHereNowOccupantData> users = next.getOccupants();
                            for (PNHereNowOccupantData nextUser : users) {
                                String uuid = nextUser.getUuid();
                                JsonElement state = nextUser.getState();

                                if (state == null) {
                                    Log.w(TAG,"Invalid user received");
                                    continue;
                                }

                                if (state.getAsJsonObject().get("Channel").getAsString().equals(PrivateChannel.this.credentials.displayName)) {
                                    continue;
                                }
                                PrivateChannel.this.userList.update(uuid, state);
                                PrivateChannel.this.callback.onUserListUpdate(PrivateChannel.this.userList);
                            }
                        }
                    }
                });
    }

    public void forgetUser(UserListItem item) {
        // Removal goes through removePhone, and listeners get the updated list straight away.
        this.userList.removePhone(item);
        this.callback.onUserListUpdate(this.userList);
    }
}
