/*
 * Holds a sender's identity: unique id, user and display name. It is built from a JSON object read
 * with Message's key constants, from a database row's uniqueid, sourceUser and sourceName columns,
 * or as the shared allUsersDevice with empty strings.
 */
package au.com.lanriza.fdmessengerandroid.model;

import android.database.Cursor;

import com.google.gson.JsonElement;

public class Device {

    public String uniqueID;
    public String sourceUser;
    public String sourceName;
    public static Device allUsersDevice = new Device(true);

    public Device(JsonElement element) {
        uniqueID = element.getAsJsonObject().get(Message.UUID_KEY).getAsString();
        sourceUser = element.getAsJsonObject().get(Message.SOURCE_USER_KEY).getAsString();
        sourceName = element.getAsJsonObject().get(Message.SOURCE_NAME_KEY).getAsString();
    }

    /**
     * The Boolean argument is unused. It only gives this private constructor its own signature.
     */
    private Device(Boolean isAllUsers) {
        uniqueID = "";
        sourceUser = "";
        sourceName = "";
    }

    public Device(Cursor c) {
        uniqueID = c.getString(c.getColumnIndex("uniqueid"));
        sourceUser = c.getString(c.getColumnIndex("sourceUser"));
        sourceName = c.getString(c.getColumnIndex("sourceName"));
    }

    @Override
    public String toString() {
        return "Device: " +
                "id: " + uniqueID +
                ", user: " + sourceUser +
                ", name: " + sourceName;
    }
}
