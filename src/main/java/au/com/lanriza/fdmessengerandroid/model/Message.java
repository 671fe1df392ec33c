/*
 * Holds one chat message and converts it between three forms: an incoming JSON object, a Message
 * table row, and an outgoing payload map. Destination users and names are each kept as a single
 * string in which every entry is followed by "|", and "|" alone means no entries. The array
 * getters and setters convert between that string and sets. isFromMe and isForMe decide the
 * message's direction for a given name.
 */
package au.com.lanriza.fdmessengerandroid.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import au.com.lanriza.fdmessengerandroid.helpers.DatabaseDate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class Message {

    public static final String SEND_TO_ALL_KEY = "SendToAll";
    public static final String PRIORITY_KEY = "Priority";
    public static final String SEND_DATE_KEY = "SendDate";
    public static final String CHANNEL_KEY = "Channel";
    public static final String SOURCE_USER_KEY = "SourceUser";
    public static final String SOURCE_NAME_KEY = "SourceName";
    public static final String SOURCE_IP_KEY = "SourceIP";
    public static final String DESTINATION_USER_KEY = "DestUser";
    public static final String DESTINATION_NAME_KEY = "DestName";
    public static final String DESTINATION_IP_KEY = "DestIP";
    public static final String UUID_KEY = "UUID";
    public static final String SESSION_ID_KEY = "SessionID";
    public static final String STAYS_VISIBLE_KEY = "StaysVisible";
    public static final String UNIQUE_ID_KEY = "UniqueID";
    public static final String IS_PHONE_KEY = "IsiPhone";
    public static final String MESSAGE_BODY_KEY = "MsgBody";
    public static final String LAST_SEEN_KEY = "LastSeen";

    /**
     * -1 marks a message not yet stored. DatabaseHelper.insertMessage replaces it with the row id.
     */
    public int id = -1;
    public int uniqueID;
    public Date timestamp;
    public String sourceUser;
    public String sourceName;
    public String destinationUser;
    public String destinationName;
    public Boolean sendToAll;
    public Boolean sentByMe;
    public Boolean priority;
    public String body;
    /**
     * No constructor sets this field, so it must be assigned before toPayload, which unboxes it.
     */
    public Boolean isPhone;

    public Message() {

    }

    public Message(JsonElement element) {
        // Stamps the message with the time it is built, that is, when it is received.
        this(element, new Date());
    }

    public Message(JsonElement element, Date date) {
        JsonObject obj = element.getAsJsonObject();
        uniqueID = obj.get(Message.UNIQUE_ID_KEY).getAsInt();
        // A null date falls back to the current time.
        timestamp = date == null ? new Date() : date;
        sourceUser = obj.get(Message.SOURCE_USER_KEY).getAsString();
        sourceName = obj.get(Message.SOURCE_NAME_KEY).getAsString();
        destinationUser = obj.get(Message.DESTINATION_USER_KEY).getAsString();
        destinationName = obj.get(Message.DESTINATION_NAME_KEY).getAsString();
        // Flags arrive as integers. Only 1 counts as true, and any other value is false.
        sendToAll = obj.get(Message.SEND_TO_ALL_KEY).getAsInt() == 1;
        priority = obj.get(Message.PRIORITY_KEY).getAsInt() == 1;
        // The body arrives Base64-encoded. The decoded bytes become a string in the platform
        // default charset.
        body = new String(Base64.decode(obj.get(Message.MESSAGE_BODY_KEY).getAsString(), Base64.DEFAULT));
        // Messages parsed from JSON are never marked as sent by this device.
        sentByMe = false;
    }

    /**
     * Columns are looked up by name, so column order does not matter. isPhone stays null.
     */
    public Message(Cursor c) {
        id = c.getInt(c.getColumnIndex("id"));
        uniqueID = c.getInt(c.getColumnIndex("uniqueid"));
        timestamp = DatabaseDate.dateFromString(c.getString(c.getColumnIndex("timestamp")));
        sourceUser = c.getString(c.getColumnIndex("sourceUser"));
        sourceName = c.getString(c.getColumnIndex("sourceName"));
        destinationUser = c.getString(c.getColumnIndex("destinationUser"));
        destinationName = c.getString(c.getColumnIndex("destinationName"));
        sendToAll = c.getInt(c.getColumnIndex("sendToAll")) == 1;
        sentByMe = c.getInt(c.getColumnIndex("sentByMe")) == 1;
        priority = c.getInt(c.getColumnIndex("priority")) == 1;
        body = c.getString(c.getColumnIndex("body"));
    }

    /**
     * The IP fields are always "|". The body is sent as raw default-charset bytes rather than
     * Base64, and neither id nor timestamp is included.
     */
    public HashMap<String, Object> toPayload() {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put(UNIQUE_ID_KEY, uniqueID);
        ret.put(SOURCE_IP_KEY, "|");
        ret.put(SOURCE_NAME_KEY, sourceName);
        ret.put(SOURCE_USER_KEY, sourceUser);
        ret.put(DESTINATION_IP_KEY, "|");
        ret.put(DESTINATION_NAME_KEY, destinationName);
        ret.put(DESTINATION_USER_KEY, destinationUser);
        ret.put(IS_PHONE_KEY, isPhone ? 1 : 0);
        ret.put(SEND_TO_ALL_KEY, sendToAll ? 1 : 0);
        ret.put(PRIORITY_KEY, priority ? 1 : 0);
        ret.put(MESSAGE_BODY_KEY, body.getBytes());
        return ret;
    }

    public HashSet<String> getDestinationUsersArray() {
        // Any other value must end in "|", because its last character is dropped unconditionally.
        // For example, "a|b|" becomes "a|b" and splits into {a, b}.
        if (destinationUser.equals("|")) {
            return new HashSet<>();
        } else {
            return new HashSet<>(Arrays.asList(destinationUser.substring(0, destinationUser.length() - 1).split("\\|")));
        }
    }

    public HashSet<String> getDestinationNamesArray() {
        if (destinationName.equals("|")) {
            return new HashSet<>();
        } else {
            return new HashSet<>(Arrays.asList(destinationName.substring(0, destinationName.length() - 1).split("\\|")));
        }
    }

    public void setDestinationUsersArray(HashSet<String> source) {
        // Joining an empty set gives "|", which the getters read back as empty. For example, {a,
        // b} gives "a|b|" in set iteration order.
        destinationUser = TextUtils.join("|", source) + "|";
    }

    public void setDestinationNamesArray(HashSet<String> source) {
        destinationName = TextUtils.join("|", source) + "|";
    }

    public Boolean isFromMe(String userName) {
        // The given name is compared with sourceName, not sourceUser.
        return sentByMe || sourceName.equals(userName);
    }

    public Boolean isForMe(String userName) {
        // The name is checked against both the user list and the name list, so a match in either
        // counts, as does a broadcast.
        HashSet<String> destinationUsers = getDestinationUsersArray();
        HashSet<String> destinationNames = getDestinationNamesArray();
        boolean containsByUser = destinationUsers.contains(userName);
        boolean containsByName = destinationNames.contains(userName);

        return sendToAll || containsByUser || containsByName;
    }

    @Override
    public String toString() {
        return "Message: " +
                "id: " + id +
                ", from: " + sourceUser + " / " + sourceName +
                ", to: " + destinationUser + " / " + destinationName +
                ", send to all: " + sendToAll +
                ", sent by me: " + sentByMe +
                ", priority: " + priority +
                ", body: " + body;
    }
}
