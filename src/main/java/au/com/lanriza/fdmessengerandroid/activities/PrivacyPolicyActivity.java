/*
 * Shows the privacy policy with clickable links and records acceptance under read_privacy_policy
 * as the string true, which LoginActivity checks. onCreate and onStart both close the screen when
 * acceptance is already stored, and back presses are ignored, so the accept button is the only way
 * out.
 */
package au.com.lanriza.fdmessengerandroid.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.controllers.Preferences;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private TextView privacy_policy_text ;
    private Button privacy_policy_button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = Preferences.getInstance();
        String readPrivacyPolicy = preferences.getString("read_privacy_policy", R.string.preferences_read_privacy_policy_default);
        // finish does not return early, so the layout below is still inflated even when the policy
        // was already accepted.
        if(readPrivacyPolicy.equals("true")){
            finish();
        }
        setContentView(R.layout.activity_privacy_policy);
        privacy_policy_text = findViewById(R.id.privacy_policy_text);
        // LinkMovementMethod makes links in the policy text respond to taps.
        privacy_policy_text.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_policy_button = findViewById(R.id.privacy_policy_button);
        privacy_policy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              acceptPolicy();
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        Preferences preferences = Preferences.getInstance();
        String readPrivacyPolicy = preferences.getString("read_privacy_policy", R.string.preferences_read_privacy_policy_default);
        if(readPrivacyPolicy.equals("true")){
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void acceptPolicy(){
        Preferences preferences = Preferences.getInstance();
        preferences.setString("read_privacy_policy", "true");
        // Saves the acceptance flag, then closes the screen.
        preferences.apply();
        finish();
    }

    /**
     * Empty so the back key does nothing and acceptance is required to leave.
     */
    @Override
    public void onBackPressed() {

    }
}
