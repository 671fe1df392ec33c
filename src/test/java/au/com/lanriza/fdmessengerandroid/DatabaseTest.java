/*
 * Checks DatabaseHelper's pruning directly, with no screen open. A message four days old is
 * dropped while messages one and two hours old are kept, and a phone last seen 15 days ago is
 * dropped while one seen 13 days ago is kept.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.model.DatabaseHelper;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;

public class DatabaseTest extends AppHarness {
    /**
     * One day in milliseconds; the long literal makes the product a long, for example 4 * DAY =
     * 345,600,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private DatabaseHelper database;

    @Before
    public void openDatabase() {
        // Both singletons need a context before getInstance; AppHarness cleared them, so this
        // instance belongs to this test.
        Preferences.setContext(app);
        DatabaseHelper.setContext(app);
        database = DatabaseHelper.getInstance();
    }

    private Message stored(String body, long age) {
        Message message = message("Doctor", "ROOM-1", body, "Reception");
        message.timestamp = new Date(System.currentTimeMillis() - age);
        database.insertMessage(message);
        return message;
    }

    @Test
    public void messagesOlderThanThreeDaysArePrunedAndLastTimeOnlyMovesForward() {
        stored("four days old", 4 * DAY);
        Message latest = stored("an hour old", 3600000);
        stored("two hours old", 7200000);

        // getAllMessages lists the newest first. getLastMessage returns the one inserted last, the
        // two-hour-old one, while getLastMessageTime stays at the newest timestamp, the
        // one-hour-old one, even after an older message is inserted.
        assertEquals("an hour old", database.getAllMessages().get(0).body);
        assertEquals(2, database.getAllMessages().size());
        assertEquals("two hours old", database.getLastMessage().body);
        assertEquals(latest.timestamp, database.getLastMessageTime());
        database.logOut();
        // Logging out clears the stored last-message time.
        assertNull(database.getLastMessageTime());
    }

    @Test
    public void phonesNotSeenForFourteenDaysAreForgotten() {
        for (int days : new int[] {13, 15}) {
            // Presence JSON in the form the user list reads; IsiPhone true makes each entry a
            // phone.
            UserListItem phone = new UserListItem("phone-" + days, new JsonParser().parse(
                    "{\"UUID\":\"phone-" + days + "\",\"SourceUser\":\"Nurse " + days + "\",\"SourceName\":\"Nurse\","
                            + "\"Channel\":\"Nurse\",\"IsiPhone\":true}"));
            phone.lastSeen = new Date(System.currentTimeMillis() - days * DAY);
            database.updateUserListItem(phone);
        }
        // Of the phones seen 13 and 15 days ago, only the 13-day one comes back.
        assertEquals("phone-13", database.getAllUserListItems().iterator().next().uniqueID);
        assertEquals(1, database.getAllUserListItems().size());
    }
}
