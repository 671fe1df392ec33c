/*
 * Stores chat messages and user-list entries in a local SQLite database through one shared
 * instance, and keeps the time of the newest inserted message in preferences under
 * "last_received_message". getInstance returns null until setContext has run once. onCreate builds
 * the schema by running onUpgrade from version 0. Reads prune stale rows first: messages older
 * than three days and list entries not seen for fourteen days. The insert methods write the
 * autoincrement id back into the passed object when its id is -1.
 */
package au.com.lanriza.fdmessengerandroid.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "messages.db";
    /**
     * onUpgrade creates the tables only when the old version is below 10000, so raising this value
     * without adding a matching branch changes no schema.
     */
    private static final int DATABASE_VERSION = 10000;
    /**
     * Private and assigned only in setContext, so once created it is never replaced.
     */
    private static DatabaseHelper ourInstance = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, are
     * ignored.
     */
    public static void setContext(Context context) {
        if (ourInstance == null) {
            ourInstance = new DatabaseHelper(context);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version reuses the upgrade path, so a fresh install and an upgrade
        // from below 10000 get the same schema.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 10000) {
            db.execSQL("create table Message (" +
                    "id integer primary key autoincrement," +
                    "uniqueid double not null," +
                    "timestamp datetime not null default current_timestamp," +
                    "type integer not null," +
                    "sourceUser text not null," +
                    "sourceName text not null," +
                    "destinationUser text not null," +
                    "destinationName text not null," +
                    "sendToAll bool not null," +
                    "sentByMe bool not null," +
                    "priority bool not null," +
                    "body text" +
                    ")");
            // The id column is written explicitly by updateUserListItem, so "insert or replace"
            // can overwrite an existing row in place.
            db.execSQL("create table UserListItem (" +
                    "id integer primary key autoincrement," +
                    "uniqueid text not null," +
                    "type integer not null," +
                    "channel text not null," +
                    "lastSeen datetime not null default current_timestamp," +
                    "sourceUser text not null," +
                    "sourceName text not null" +
                    ")");
            db.execSQL("create index if not exists MessageID on Message (id)");
            db.execSQL("create index if not exists UserListItemID on UserListItem (id)");
        }
    }

    /**
     * Reads the largest id in the table. Callers use it right after an insert to learn the id that
     * autoincrement assigned. Only literal table names are passed in, because the name is
     * concatenated into the SQL.
     */
    private int getLatestID(SQLiteDatabase db, String tableName) {
        int ret = 0;
        Cursor c = db.rawQuery("select max(id) from " + tableName, new String[]{});
        if (c.moveToNext()) {
            ret = c.getInt(0);
        }
        c.close();
        return ret;
    }

    /**
     * Empties both tables but leaves the stored last-message time alone. logOut does the reverse.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Message", null, null);
        db.delete("UserListItem", null, null);
    }

    public void logOut() {
        setLastMessageTime(null);
    }

    public void clearMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Message", null, null);
    }

    /**
     * Both sides of the comparison are UTC: datetime('now') is UTC, and the inserts store
     * timestamps with datetime(?, 'unixepoch').
     */
    private void deleteOldMessages(SQLiteDatabase db) {
        db.delete("Message", "timestamp < datetime('now', '-3 days')", null);
    }

    /**
     * A writable handle is needed because pruning deletes rows before the read. Ascending id gives
     * insertion order.
     */
    public ArrayList<Message> getAllMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Message> ret;
        deleteOldMessages(db);
        Cursor c = db.rawQuery("select * from Message order by id asc", null);
        ret = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            ret.add(new Message(c));
        }
        c.close();
        return ret;
    }

    /**
     * Picks the newest row by highest id, not by timestamp. Returns null when no message survives
     * pruning.
     */
    public Message getLastMessage() {
        SQLiteDatabase db = this.getWritableDatabase();
        Message ret = null;
        deleteOldMessages(db);
        Cursor c = db.rawQuery("select * from Message order by id desc limit 1", null);
        if (c.moveToNext()) {
            ret = new Message(c);
        }
        c.close();
        return ret;
    }

    /**
     * The stored value is milliseconds since the epoch held as a string. Returns null when it is
     * missing, empty, or not a parsable long.
     */
    public Date getLastMessageTime() {
        Preferences preferences = Preferences.getInstance();
        Date date = new Date();
        String dateString = preferences.getString("last_received_message");
        if (dateString == null || dateString.isEmpty()) {
            return null;
        } else {
            try {
                long time = Long.parseLong(dateString);
                date.setTime(time);
                return date;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public void setLastMessageTime(Date timestamp) {
        Preferences preferences = Preferences.getInstance();
        // Null stores a null string, which clears the value. apply() persists the change.
        preferences.setString("last_received_message", timestamp == null ? null : ("" + timestamp.getTime()));
        preferences.apply();
    }

    public HashSet<UserListItem> getAllUserListItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Pruning runs on every call, so entries age out only when the list is read.
        db.delete("UserListItem", "lastSeen < datetime('now', '-14 days')", null);
        Cursor c = db.rawQuery("select * from UserListItem", null);
        HashSet<UserListItem> ret = new HashSet<>(c.getCount());
        while (c.moveToNext()) {
            ret.add(new UserListItem(c));
        }
        c.close();
        return ret;
    }

    /**
     * Matches on the wire uniqueid, not on the local row id.
     */
    public boolean messageExists(Message message) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from Message where uniqueid=?", new String[]{String.valueOf(message.uniqueID)});
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    public void insertMessage(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Timestamps are cut to whole seconds: 1234567 ms becomes "1234" and then datetime(1234,
        // 'unixepoch'). The type column is always "1". No id is supplied, so autoincrement assigns
        // a new one.
        db.execSQL("insert or replace into Message (uniqueid, timestamp, type, sourceUser, sourceName, " +
                        "destinationUser, destinationName, sendToAll, sentByMe, priority, body) values " +
                        "(?, datetime(?, 'unixepoch'), ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            new String[]{
                String.valueOf(message.uniqueID),
                String.valueOf(message.timestamp.getTime() / 1000),
                "1",
                message.sourceUser,
                message.sourceName,
                message.destinationUser,
                message.destinationName,
                message.sendToAll ? "1" : "0",
                message.sentByMe ? "1" : "0",
                message.priority ? "1" : "0",
                message.body
            });
        // Only a message built outside the database still carries the default -1.
        if (message.id == -1) {
            message.id = getLatestID(db, "Message");
        }
        // The stored time only moves forward. With 5000 stored, a message at 4000 leaves it
        // unchanged, while one at 6000 replaces it.
        Date lastMessageTime = getLastMessageTime();
        if (message.timestamp != null &&
                (lastMessageTime == null || message.timestamp.getTime() > lastMessageTime.getTime())) {
            setLastMessageTime(message.timestamp);
        }
    }

    /**
     * Matches by local id, so the message must already have been inserted or loaded. The new time
     * is truncated to seconds as well.
     */
    public void updateMessageTimestamp(Message message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("update Message set timestamp=datetime(?, 'unixepoch') where id=?",
            new String[]{
                String.valueOf(message.timestamp.getTime() / 1000),
                String.valueOf(message.id)
            });
    }

    public void updateUserListItem(UserListItem userListItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        // When id is -1, the subquery finds an existing row with the same uniqueid so the replace
        // overwrites it. If there is none, it yields NULL, and the integer primary key then gets a
        // fresh value. The first bound value is the uniqueID for the subquery, or otherwise the id
        // itself.
        db.execSQL("insert or replace into UserListItem (id, uniqueid, type, channel, lastSeen, sourceUser, " +
                        "sourceName) values (" + (userListItem.id == -1 ? "(select id from UserListItem where uniqueid = ? limit 1)" : "?") + ",?, ?, ?, " +
                        "datetime(?, 'unixepoch'), ?, ?)",
                new String[]{
                    userListItem.id == -1 ? userListItem.uniqueID : String.valueOf(userListItem.id),
                    userListItem.uniqueID,
                    String.valueOf(userListItem.deviceType.value),
                    userListItem.channel,
                    String.valueOf(userListItem.lastSeen.getTime() / 1000),
                    userListItem.device.sourceUser,
                    userListItem.device.sourceName
                });
        if (userListItem.id == -1) {
            userListItem.id = getLatestID(db, "UserListItem");
        }
    }

    /**
     * An item whose id is still -1 matches no row.
     */
    public void deleteUserListItem(UserListItem userListItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("UserListItem", "id = ?", new String[]{String.valueOf(userListItem.id)});
    }
}
