/*
 * Runs the main chat screen: it creates notification channels and gives the shared singletons a
 * context, then on each start either sends the user to LoginActivity when no cached credentials
 * exist or builds and resumes a PrivateChannel from them. The channel's callback events are moved
 * onto the UI thread and routed to two nested fragments, one for conversation messages and one for
 * users. Error events update the connected flag that gates the send button and may show a dialog
 * or force a log-out. The network receiver and the NotificationController active flag are switched
 * on in onStart and off in onStop, so both track whether this screen is visible.
 */
package au.com.lanriza.fdmessengerandroid.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.adapters.ConversationAdapter;
import au.com.lanriza.fdmessengerandroid.adapters.UserListAdapter;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.NetworkBroadcastReceiver;
import au.com.lanriza.fdmessengerandroid.connection.PrivateChannel;
import au.com.lanriza.fdmessengerandroid.connection.PrivateChannelCallback;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.model.DatabaseHelper;
import au.com.lanriza.fdmessengerandroid.model.Message;
import au.com.lanriza.fdmessengerandroid.model.UserList;
import au.com.lanriza.fdmessengerandroid.model.UserListItem;
import au.com.lanriza.fdmessengerandroid.notifications.NotificationController;
import au.com.lanriza.fdmessengerandroid.ui.OkDialog;
import au.com.lanriza.fdmessengerandroid.ui.OkDialogCallback;
import au.com.lanriza.fdmessengerandroid.ui.PriorityButton;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

  /**
   * Compared with the last stored notice value; whenever they differ, the compatibility dialog is
   * shown once and this value is stored.
   */
  private static final String LATEST_COMPATIBILITY_NOTICE = "17.0.5";

  /**
   * Built once per activity instance in onStart from cached credentials, kept across stop and
   * start, and set back to null on logout.
   */
  private PrivateChannel privateChannel;
  private ConversationListFragment conversationListFragment;
  private UserListFragment userListFragment;
  private NetworkBroadcastReceiver networkBroadcastReceiver;
  private EditText inputTextBox;
  private ImageButton sendButton;
  /**
   * Written only by handleError; together with non-empty input it decides whether the send button
   * is enabled.
   */
  private Boolean connected = false;

  @Override
  protected void attachBaseContext(Context base) {
	super.attachBaseContext(base);
	// Installs multidex support so classes outside the primary dex file can be loaded.
	MultiDex.install(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Notification channels exist only from Android O onward, so older versions skip this; one
    // channel uses default importance and the other high importance for priority messages.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("LanrizaMessenger", "Lanriza Messenger", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription("Normal messages");
      NotificationChannel priority_channel = new NotificationChannel("LanrizaMessengerPriority", "Lanriza Messenger - Priority", NotificationManager.IMPORTANCE_HIGH);
      priority_channel.setDescription("Normal messages");

      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
      notificationManager.createNotificationChannel(priority_channel);
    }

    setContentView(R.layout.activity_main);


    // These contexts are set before the singletons are used, including Preferences in
    // showCompatibilityNotice at the end of this method and the instances read in onStart.
    Credentials.setContext(getApplicationContext());
    Preferences.setContext(getApplicationContext());
    DatabaseHelper.setContext(getApplicationContext());

    networkBroadcastReceiver = new NetworkBroadcastReceiver();

    getSupportActionBar().setTitle(R.string.app_name);
    inputTextBox = findViewById(R.id.input_text_box);
    final PriorityButton priorityButton = findViewById(R.id.priority_button);
    sendButton = findViewById(R.id.send_button);
    // Starts disabled; updateSendButtonState enables it only once text is present and a Connected
    // event has arrived.
    sendButton.setEnabled(false);
    inputTextBox.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override
      public void afterTextChanged(Editable editable) {
        updateSendButtonState();
      }
    });
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Sends the text with the current priority flag; clearing the box then fires
        // afterTextChanged, which disables the button again, and the priority toggle is reset.
        privateChannel.sendMessage(inputTextBox.getText().toString(), priorityButton.isButtonDown());
        inputTextBox.setText("");
        priorityButton.setButtonDown(false);
      }
    });

    FragmentManager fragmentManager = getSupportFragmentManager();
    userListFragment = (UserListFragment) fragmentManager.findFragmentById(R.id.content_user_list);
    conversationListFragment = (ConversationListFragment) fragmentManager.findFragmentById(R.id.content_conversation_list);
    showCompatibilityNotice();
  }

  @Override
  protected void onStart() {
    super.onStart();
    PubNubController pubNubController = PubNubController.getInstance();
    Credentials credentials = pubNubController.cachedCredentials;
    // Without cached credentials both lists are emptied and login is shown; this check runs on
    // every start, including the return from LoginActivity.
    if (credentials == null) {
      userListFragment.clear();
      conversationListFragment.clear();
      goToLoginActivity();
    } else if (privateChannel == null) {
      privateChannel = new PrivateChannel(credentials);

      privateChannel.setCallback(new PrivateChannelCallback() {
        @Override
        public void onReceiveMessage(final Message message) {
          // Every callback method hands its work to runOnUiThread because fragments and dialogs
          // are changed there.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              conversationListFragment.receivedMessage(message);
            }
          });
        }

        @Override
        public void onRetrieveStoredMessages(final ArrayList<Message> messages) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              conversationListFragment.receivedMessages(messages);
            }
          });
        }

        @Override
        public void onReceiveHistoryMessages(final ArrayList<Message> messages) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              conversationListFragment.receivedMessages(messages);
            }
          });
        }

        @Override
        public void onError(final ErrorType errorType) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              handleError(errorType);
            }
          });
        }

        @Override
        public void onUserListUpdate(final UserList userList) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              userListFragment.setUserList(userList);
            }
          });
        }

        @Override
        public void onLogout() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // On logout the field and the shared static instance are cleared so the next onStart
              // builds a fresh channel, the activity is recreated, and the local database is
              // cleared and logged out.
              privateChannel = null;
              PrivateChannel.setInstance(null);
              recreate();
              DatabaseHelper.getInstance().clear();
              DatabaseHelper.getInstance().logOut();
            }
          });


        }
      });
      // Publishes the channel through a static so other code can reach it through PrivateChannel.
      PrivateChannel.setInstance(privateChannel);
    }

    if (privateChannel != null) {
      // Runs on every start, pairing with the disconnect in onStop.
      privateChannel.resume();
    }

    NotificationController.isActive = true;
    NotificationController.clearMessages(this);
    // Registered here and unregistered in onStop, so connectivity broadcasts are only received
    // while the screen is visible.
    registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onStop() {
    super.onStop();
    if (privateChannel != null) {
      privateChannel.disconnect();
    }
    NotificationController.isActive = false;
    unregisterReceiver(networkBroadcastReceiver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    } else if (id == R.id.action_clear_history) {
      // Clear history deletes stored messages and empties the visible conversation; the user list
      // is left as it is.
      DatabaseHelper.getInstance().clearMessages();
      conversationListFragment.clear();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void goToLoginActivity() {
    startActivity(new Intent(this, LoginActivity.class));
    // Also empties the conversation list so old messages are not shown when the user returns after
    // a new login.
    conversationListFragment.clear();
  }

  private void updateSendButtonState() {
    // Changes the button only when its state must flip: with text hi and connected false an
    // enabled button is disabled, and with connected true a disabled one is enabled.
    if ((inputTextBox.getText().length() == 0 || !connected) && sendButton.isEnabled()) {
      sendButton.setEnabled(false);
    } else if (inputTextBox.getText().length() > 0 && connected && !sendButton.isEnabled()) {
      sendButton.setEnabled(true);
    }
  }

  private void handleError(PrivateChannelCallback.ErrorType errorType) {
    Boolean isCriticalError = false;
    Boolean shouldForceLogOut = false;

    int errorTitle = 0;
    int errorBody = 0;

    // isCriticalError is always false here, so every event first marks the screen disconnected and
    // only Connected sets it back to true.
    connected = isCriticalError;
    switch (errorType) {
      case Connected:
        // Connected falls through to default and leaves errorTitle at 0, so no dialog is shown for
        // it.
        connected = true;
      default:
        break;

      case SecurityIssue:
        errorTitle = R.string.error_security_issue_title;
        errorBody = R.string.error_security_issue_body;
        break;
      case ServiceIssue:
        errorTitle = R.string.error_service_issue_title;
        errorBody = R.string.error_service_issue_body;
        break;
      case AccessDenied:
        errorTitle = R.string.error_access_denied_title;
        errorBody = R.string.error_access_denied_body;
        // Only AccessDenied forces a log-out.
        shouldForceLogOut = true;
        break;
    }

    updateSendButtonState();

    // A title of 0 means the event has no dialog, as for Connected and any type not listed in the
    // switch.
    if (errorTitle != 0) {
      OkDialog dialog = new OkDialog();

      if (shouldForceLogOut) {
        // Cached credentials are dropped before the dialog appears, and dismissing the dialog
        // opens LoginActivity.
        PubNubController.getInstance().logOut();
        dialog.callback = new OkDialogCallback() {
          @Override
          public void onDismiss() {
            goToLoginActivity();
          }
        };
      }

      Bundle args = new Bundle();
      args.putInt("title", errorTitle);
      args.putInt("message", errorBody);
      dialog.setArguments(args);

      try {
        dialog.show(getFragmentManager(), null);
      } catch (IllegalStateException e) {
        Log.e("Error", e.toString());
      }


    }
  }

  private void showCompatibilityNotice() {
    Preferences preferences = Preferences.getInstance();
    // A null value means no notice has been shown yet on this install.
    String lastCompatibilityNotice = preferences.getString("last_compatibility_notice");
    if (lastCompatibilityNotice == null || !lastCompatibilityNotice.equals(LATEST_COMPATIBILITY_NOTICE)) {
      // The new value is saved before the dialog is shown, so the notice appears once per value
      // even if the dialog is dismissed unread.
      preferences.setString("last_compatibility_notice", LATEST_COMPATIBILITY_NOTICE);
      preferences.apply();

      OkDialog dialog = new OkDialog();
      Bundle args = new Bundle();
      args.putInt("title", R.string.compatibility_notice_title);
      args.putInt("message", R.string.compatibility_notice_body);
      dialog.setArguments(args);
      dialog.show(getFragmentManager(), null);
    }
  }

  /**
   * Displays messages in a RecyclerView; the adapter's messages list holds everything shown and is
   * only appended to, except when clear empties it.
   */
  public static class ConversationListFragment extends Fragment {

    private RecyclerView recyclerView;
    private ConversationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      adapter = new ConversationAdapter();
      recyclerView = new RecyclerView(getContext());
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      recyclerView.setBackgroundResource(R.color.mainActivityBackground);
      recyclerView.setVerticalScrollBarEnabled(true);

      recyclerView.setAdapter(adapter);

      // This second layout manager replaces the one set above; stackFromEnd keeps a short list
      // anchored at the bottom like a chat.
      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
      layoutManager.setStackFromEnd(true);
      recyclerView.setLayoutManager(layoutManager);
      return recyclerView;
    }

    public void receivedMessage(Message message) {
      adapter.messages.add(message);
      adapter.notifyDataSetChanged();
      // Each addition scrolls to the last item so the newest message is visible.
      scrollToBottom();
    }

    public void receivedMessages(ArrayList<Message> messages) {
      adapter.messages.addAll(messages);
      adapter.notifyDataSetChanged();
      scrollToBottom();
    }

    public void scrollToBottom() {
      recyclerView.scrollToPosition(adapter.messages.size() - 1);
    }

    public void clear() {
      adapter.messages.clear();
      adapter.notifyDataSetChanged();
    }

  }

  /**
   * Displays the user list in a RecyclerView whose adapter items are rebuilt from a UserList on
   * each update.
   */
  public static class UserListFragment extends Fragment {

    private RecyclerView recyclerView;
    private UserListAdapter adapter;
    private final String TAG = "UserListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      adapter = new UserListAdapter();
      adapter.fragmentManager = getFragmentManager();
      recyclerView = new RecyclerView(getContext());
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      recyclerView.setBackgroundResource(R.drawable.user_list_background);
      recyclerView.setVerticalScrollBarEnabled(true);

      recyclerView.setAdapter(adapter);

      return recyclerView;
    }


    public void setUserList(UserList userList) {
      // Replaces every item with the sorted list from UserList; an IllegalStateException raised
      // during the update is logged rather than propagated.
      try {
        adapter.items.clear();
        for (UserListItem i : userList.getSortedList()) {
          adapter.items.add(i);
        }
        adapter.update();
      } catch (IllegalStateException e) {
        Log.e(TAG, "Couldn’t update user list – called before onActivityCreated?");
      }
    }

    public void clear() {
      adapter.items.clear();
      adapter.update();
    }

  }
}
