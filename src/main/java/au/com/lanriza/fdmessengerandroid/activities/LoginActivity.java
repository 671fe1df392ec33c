/*
 * Shows an email and password form and logs in through a PublicChannel, closing itself once the
 * channel reports success or cached credentials already exist. onStart first sends the user to the
 * privacy policy screen if it has not been accepted, then connects the channel, and onStop
 * disconnects it. attemptLogin validates the fields locally before calling logIn. The channel's
 * callback either finishes the activity or, after a user-initiated attempt, shows an error dialog
 * and re-enables the form.
 */
package au.com.lanriza.fdmessengerandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.connection.PublicChannel;
import au.com.lanriza.fdmessengerandroid.connection.PublicChannelCallback;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;
import au.com.lanriza.fdmessengerandroid.ui.OkDialog;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {

    private final PublicChannel publicChannel = new PublicChannel();

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private View containerView;
    /**
     * Set by attemptLogin and cleared by either callback outcome; onError only reports errors
     * while it is true, so failures not tied to a login attempt stay silent.
     */
    private Boolean clickedLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Preferences preferences = Preferences.getInstance();
      setContentView(R.layout.activity_login);
      emailField = findViewById(R.id.email_field);
      passwordField = findViewById(R.id.password_field);
      passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // The keyboard action on the password field submits the form just like the button,
            // whatever action id is sent.
            attemptLogin();
            return true;
        }
      });
      containerView = findViewById(R.id.login_container);
      loginButton = findViewById(R.id.login_button);
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attemptLogin();
        }
      });


      // Prefills the email only when remember_me is on and a non-empty address has been stored.
      if (preferences.getBoolean("remember_me", R.bool.preferences_remember_me_default) &&
              !preferences.getString("email_address", R.string.empty).isEmpty()) {
        emailField.setText(preferences.getString("email_address", R.string.empty));
      }
      publicChannel.callback = new PublicChannelCallback() {
        @Override
        public void onSuccess() {
          clickedLogin = false;
          finish();
        }

        @Override
        public void onError(PublicChannelLoginError error) {
          if (clickedLogin) {
            clickedLogin = false;

            int errorMessage = 0;
            // If the error matches neither case, errorMessage stays 0 and that value is passed to
            // the dialog.
            switch (error) {
              case InvalidLogin:
                errorMessage = R.string.error_invalid_credentials;
                break;
              case TryAgainLater:
                errorMessage = R.string.error_try_again_later;
                break;
            }

            final int finalErrorMessage = errorMessage;
            // The dialog and view changes are posted with runOnUiThread so they execute on the UI
            // thread.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showLoginError(finalErrorMessage);
                showProgress(false);
              }
            });
          }
        }
      };
    }

  /**
   * Left empty so the back key does nothing and the user cannot leave this screen without logging
   * in.
   */
  @Override
  public void onBackPressed() {

  }

  @Override
  protected void onStart() {
    super.onStart();
    Preferences preferences = Preferences.getInstance();
    String readPrivacyPolicy = preferences.getString("read_privacy_policy", R.string.preferences_read_privacy_policy_default);
    // Any stored value other than the exact string true opens the policy screen; this method then
    // carries on regardless.
    if(!readPrivacyPolicy.equals("true")){
      Intent i = new Intent(LoginActivity.this, PrivacyPolicyActivity.class);
      startActivity(i);
    }

    // If there are already credentials, there is no need to log in.
    PubNubController pubnubController = PubNubController.getInstance();
    // Cached credentials mean a session already exists, so the activity closes instead of
    // connecting.
    if (pubnubController.cachedCredentials == null) {
      publicChannel.connect();
    } else {
      finish();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Paired with the connect in onStart, so the channel is only open while the activity is
    // visible.
    publicChannel.disconnect();
  }

  private void attemptLogin() {
      // Reset errors.
      clickedLogin = true;
      emailField.setError(null);
      passwordField.setError(null);

      // Store values at the time of the login attempt.
      String email = emailField.getText().toString();
      String password = passwordField.getText().toString();

      View focusedItem = null;
      Boolean wasError = false;

      // Make sure we have valid content to send them.
      if (!isPasswordValid(password)) {
        passwordField.setError(getString(R.string.error_invalid_password));
        focusedItem = passwordField;
        wasError = true;
      }
      if (!isEmailValid(email)) {
        emailField.setError(getString(R.string.error_invalid_email));
        focusedItem = emailField;
        wasError = true;
      }

      // focusedItem is non-null whenever wasError is true, because each failing check sets both.
      if (wasError) {
        focusedItem.requestFocus();
      } else {
        showProgress(true);
        // The form stays disabled until the callback either finishes the activity or calls
        // showProgress(false) on error.
        publicChannel.logIn(email, password);
      }
    }

    private void showProgress(boolean show) {
      if (show) {
        loginButton.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);

        loginButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_dark));
        emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_dark));
        passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_dark));

        loginButton.setText(R.string.log_in_button_clicked);
      } else {
        loginButton.setText(R.string.log_in_button);
        loginButton.setEnabled(true);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);

        loginButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
        emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
        passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner));
      }
    }

    private boolean isEmailValid(String email) {
      // Only requires an @ and a dot somewhere; for example a@b. passes, while ab.c fails.
      return !TextUtils.isEmpty(email) && email.contains("@") && email.contains(".");
    }

    private boolean isPasswordValid(String password) {
      // Needs at least six characters: abcde fails, abcdef passes.
      return !TextUtils.isEmpty(password) && password.length() > 5;
    }

    private void showLoginError(int messageResource) {
      OkDialog dialog = new OkDialog();
      Bundle args = new Bundle();
      args.putInt("title", R.string.error_login_title);
      args.putInt("message", messageResource);
      dialog.setArguments(args);

      // If the fragment manager throws IllegalStateException, it is logged and no dialog is shown.
      try {
        dialog.show(getFragmentManager(), null);
      } catch (IllegalStateException e) {
        Log.e("Error", e.toString());
      }
    }
  }
