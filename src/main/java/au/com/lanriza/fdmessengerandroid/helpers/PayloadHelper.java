/*
 * Builds and reads the JSON that travels over PubNub. An outgoing Message becomes a Jackson
 * payload tree, is serialised to bytes, passed through Xor with the encoding key and
 * Base64-encoded. Incoming data goes through Xor with the decoding key and is parsed with Gson.
 * createMessage fills a Message from the chosen recipients and the sender's credentials,
 * createStatePayload describes this device for presence state, and createMessagePayload wraps an
 * encoded message, optionally with push-notification sections.
 */
package au.com.lanriza.fdmessengerandroid.helpers;

import android.util.Base64;
import android.util.Log;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

@SuppressWarnings("ConstantConditions")
public class PayloadHelper {
    private static final String TAG = "PayloadHelper";

    /**
     * Each key is applied by Xor.encode, which XORs every entry into each byte.
     */
    private static final int[] MESSAGE_ENCODING_KEY = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final int[] MESSAGE_DECODING_KEY = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private static final byte QUOTE_BYTE = 0x22;

    public static String encodeMessage(Message message) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonObject = mapper.valueToTree(message.toPayload());
        byte [] json;
        try {
            json = mapper.writer().writeValueAsBytes(jsonObject);
        } catch (IOException e) {
            Log.w(TAG, "Exception encoding json:", e);
            // Returns null instead of throwing; createMessagePayload then stores that null under
            // pn_other.
            return null;
        }

        byte [] xorData = Xor.encode(json, MESSAGE_ENCODING_KEY);
        // NO_WRAP keeps the Base64 text on a single line.
        return Base64.encodeToString(xorData, Base64.NO_WRAP);
    }

    public static JsonElement decodeMessage(String encoded) {

        // Takes the string's UTF-8 bytes as they are, with no Base64 step, and passes them to the
        // byte overload.
        return decodeMessage(encoded.getBytes(StandardCharsets.UTF_8));
    }
    public static JsonElement decodeMessage(byte [] encoded) {
        byte [] xorData = Xor.encode(encoded, MESSAGE_DECODING_KEY);
        String json = new String(xorData, StandardCharsets.UTF_8);

        // Strip a surrounding pair of double quotes before parsing.
        if (xorData[0] == QUOTE_BYTE && xorData[xorData.length - 1] == QUOTE_BYTE) {
            // Input must be non-empty, since the first byte is read without a length check. The
            // test is on bytes but the cut is on characters; they line up because a double quote
            // is one byte and one char in UTF-8.
            json = json.substring(1, json.length() - 1);
        }

        Gson gson = new Gson();

        try {
            return gson.fromJson(json, JsonElement.class);
        } catch (Exception e) {
            Log.println(Log.ERROR, "", "Failed to decode msg:\n" + e.getMessage());
            // Malformed JSON is logged and yields null rather than an exception.
            return null;
        }
    }

    public static Message createMessage(
            String body,
            Boolean priority,
            HashSet<UserListItem> destinationList,
            int uniqueID,
            Credentials credentials) {
        boolean sendToAll = false;

        HashSet<String> destinationUsers = new HashSet<>();
        HashSet<String> destinationDevices = new HashSet<>();

        // Iteration stops at the first AllUsers entry, but entries visited before it stay in the
        // sets. Visiting User A, then AllUsers, then Desktop D gives users {A}, no devices and
        // sendToAll true. The visiting order follows HashSet iteration.
        for(UserListItem listItem : destinationList) {
            boolean break_out = false;
            switch(listItem.deviceType)
            {
                case AllUsers:
                    sendToAll = true;
                    break_out = true;   //override that we want to send to all!
                    break;
                case User:
                case Phone:
                case UserAndPhone:
                    // All three user-like types address the device's source user, not its name.
                    destinationUsers.add(listItem.device.sourceUser);
                    break;
                case Desktop:
                    destinationDevices.add(listItem.device.sourceName);
                    break;
                default:
                    break;
            }

            if(break_out)   //no need to look at further destinations once sending to all
                break;
        }

        Message message = new Message();
        message.uniqueID = uniqueID;
        message.timestamp = new Date();
        message.sourceName = credentials.displayName;
        // Both sender fields take the display name from the credentials.
        message.sourceUser = credentials.displayName;
        message.setDestinationNamesArray(destinationDevices);
        message.setDestinationUsersArray(destinationUsers);
        message.isPhone = true;
        message.sendToAll = sendToAll;
        message.priority = priority;
        message.body = body;

        return message;
    }

    public static HashMap<String, Object> createStatePayload(double uniqueId, Credentials credentials) {
        // Needs Preferences.setContext to have run, or getInstance returns null here. StaysVisible
        // mirrors this setting, with the resource value as default.
        Boolean notificationsEnabled = Preferences.getInstance().getBoolean(Preferences.KEY_NOTIFICATIONS_NEW_MESSAGE,
                R.bool.preferences_message_notifications_default);

        HashMap<String, Object> statePayload = new HashMap<String, Object>();
        statePayload.put("UUID", Credentials.deviceID);
        statePayload.put("UniqueID", uniqueId);
        statePayload.put("SourceIP", "|");
        statePayload.put("SourceName", credentials.displayName);
        statePayload.put("SourceUser", credentials.displayName);
        statePayload.put("Channel", credentials.displayName);
        statePayload.put("IsiPhone", true);
        statePayload.put("StaysVisible", notificationsEnabled);
        return statePayload;
    }

    public static HashMap<String, Object> createMessagePayload(Message message, Boolean sendApns) {
        HashMap<String, Object> messagePayload = new HashMap<String, Object>();
        // pn_other always holds the encoded message; the push sections are added only when
        // sendApns is true.
        messagePayload.put("pn_other", encodeMessage(message));
        if (sendApns) {
            // Push notification payloads containing the sender
            String userSummary = message.sourceName;
            String bodyText = message.body;
            if (message.priority) {
                // The push title is the sender name, prefixed with [URGENT] for priority messages.
                userSummary = "[URGENT] " + userSummary;
            }

            //Limit the body size to a thousand characters
            if (bodyText.length() > 1000) {
                // Example: a 1500-character body becomes its first 1000 characters plus the
                // ellipsis, 1001 in all; a body of exactly 1000 characters is left alone.
                bodyText = bodyText.substring(0, 1000) + "…";
            }

            HashMap<String, Object> apns = new HashMap<String, Object>();
            HashMap<String, Object> aps = new HashMap<String, Object>();
            HashMap<String, Object> alert = new HashMap<String, Object>();
            alert.put("title", userSummary);
            alert.put("body", bodyText);

            aps.put("alert", alert);
            aps.put("badge", 1);
            aps.put("sound", message.priority ? "pri.caf" : "msg.caf");
            apns.put("aps", aps);

            HashMap<String, Object> gcm = new HashMap<String, Object>();
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("user", message.sourceName);
            data.put("body", bodyText);
            // The Android data marks priority only by the presence of this key; ordinary messages
            // omit it.
            if (message.priority) {
                data.put("priority", "1");
            }
            gcm.put("data", data);

            messagePayload.put("pn_apns", apns);
            messagePayload.put("pn_gcm", gcm);
        }
        return messagePayload;
    }
}
