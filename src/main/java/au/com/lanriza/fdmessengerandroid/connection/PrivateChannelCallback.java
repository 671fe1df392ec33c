/*
 * Receives PrivateChannel events: stored messages when it is set, live messages, history batches,
 * user list changes, status reports and logout completion. ErrorType carries every status report,
 * including Connected; onStatus filters out None.
 */
package au.com.lanriza.fdmessengerandroid.connection;

import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserList;

import java.util.ArrayList;

public abstract class PrivateChannelCallback {
    abstract public void onRetrieveStoredMessages(ArrayList<Message> messages);

    abstract public void onReceiveMessage(Message message);

    abstract public void onReceiveHistoryMessages(ArrayList<Message> messages);

    abstract public void onUserListUpdate(UserList users);

    abstract public void onError(ErrorType errorType);

    abstract public void onLogout();

    public enum ErrorType {
        None,
        Connected,
        NetworkIssue,
        SecurityIssue,
        ServiceIssue,
        AccessDenied
    }
}
