/*
 * Represents one entry of the device list. Entries come from a database row, a copy of another
 * entry, or a JSON device description, and one shared all-users entry is built once at class load.
 * Each path sets the device, the type and the channel; update refreshes these from JSON and stamps
 * lastSeen with the current time. getName then picks the display name from the device according to
 * the type.
 */
package au.com.lanriza.fdmessengerandroid.model;

import android.database.Cursor;

import au.com.lanriza.fdmessengerandroid.helpers.DatabaseDate;

import com.google.gson.JsonElement;

import java.util.Date;

public class UserListItem {
    /**
     * Each value equals its constant's ordinal, so the cursor constructor can index values() with
     * the stored integer; for example, 2 gives Phone.
     */
    public enum DeviceType {
        AllUsers(0),
        User(1),
        Phone(2),
        UserAndPhone(3),
        Desktop(4);

        public int value;

        DeviceType(int v) {value = v;}
    }

    /**
     * Stays -1 unless the entry was read from the database or copied from an entry that was.
     */
    public int id = -1;
    public Device device;
    public String uniqueID;
    public DeviceType deviceType;
    public String channel;
    public Date lastSeen = new Date();

    public Boolean selected = false;

    public static UserListItem allUsersItem = new UserListItem(true);

    public UserListItem(Cursor deviceCursor) {
        id = deviceCursor.getInt(deviceCursor.getColumnIndex("id"));
        this.device = new Device(deviceCursor);
        uniqueID = deviceCursor.getString(deviceCursor.getColumnIndex("uniqueid"));
        // The stored integer is used as an array index, so any number outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        deviceType = DeviceType.values()[deviceCursor.getInt(deviceCursor.getColumnIndex("type"))];
        channel = deviceCursor.getString(deviceCursor.getColumnIndex("channel"));
        lastSeen = DatabaseDate.dateFromString(deviceCursor.getString(deviceCursor.getColumnIndex("lastSeen")));
    }

    /**
     * Copies references, so the copy shares the same Device and Date objects as the original.
     */
    public UserListItem(UserListItem oldUserListItem) {
        id = oldUserListItem.id;
        device = oldUserListItem.device;
        uniqueID = oldUserListItem.uniqueID;
        deviceType = oldUserListItem.deviceType;
        channel = oldUserListItem.channel;
        lastSeen = oldUserListItem.lastSeen;
        selected = oldUserListItem.selected;
    }

    private UserListItem(Boolean allUsers) {
        device = Device.allUsersDevice;
        uniqueID = "";
        deviceType = DeviceType.AllUsers;
        channel = "";
        selected = true;
    }

    public UserListItem(String uniqueID, JsonElement obj) {
        this.uniqueID = uniqueID;
        update(obj);
    }

    public String getName() {
        if (deviceType == DeviceType.Desktop) {
            return device.sourceName;
        }

        return device.sourceUser;
    }

    public void update(JsonElement obj) {
        device = new Device(obj);
        // A true IsiPhone flag gives Phone and false gives Desktop, so User and UserAndPhone never
        // come from JSON.
        deviceType = obj.getAsJsonObject().get("IsiPhone").getAsBoolean() ? DeviceType.Phone : DeviceType.Desktop;
        channel = obj.getAsJsonObject().get("Channel").getAsString();
        lastSeen = new Date();
    }

    public String toString() {
        return "UserListItem: id: " + uniqueID + ", type: " + deviceType.toString() + ", channel: " + channel + ", selected: " + selected.toString() + ", last seen: " + lastSeen.toString() + ", device: (" + device + ")";
    }
}
