/*
 * Shows the app's settings screen. The activity hosts one preference fragment, which loads the
 * general preferences, attaches a single shared change listener to four of them and fills the
 * read-only account rows from the controller's cached credentials. The listener keeps each bound
 * preference's summary in step with its value, and for two keys it also writes to the default
 * shared preferences. Binding calls the listener once with the stored value, so summaries are
 * correct as soon as the screen opens.
 */
package au.com.lanriza.fdmessengerandroid.activities;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import au.com.lanriza.fdmessengerandroid.R;
import au.com.lanriza.fdmessengerandroid.connection.Credentials;
import au.com.lanriza.fdmessengerandroid.connection.PubNubController;
import au.com.lanriza.fdmessengerandroid.ui.LogOutDialog;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /**
     * One static listener serves every bound preference. It first handles side effects for
     * specific keys, then sets the summary according to the preference's type, and returns true on
     * every path so the new value is kept.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            String key = preference.getKey();
            if (key.equals("remember_me")) {
                // This runs before the preference stores the new value, which rememberMeChanged reads.
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).edit().putBoolean(key, (Boolean) value).apply();
                PubNubController.getInstance().rememberMeChanged();
                return true;
            } else if (key.equals("user_types_to_display")) {
                HashSet<String> selectedValues = (HashSet<String>)value;
                // An empty selection is replaced by the single value "0" and saved, so the set is
                // never empty. Because the same set object is changed, the summary code below also
                // sees "0" and has a trailing separator to strip.
                if (selectedValues.size() == 0) {
                    selectedValues.add("0");
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putStringSet("user_types_to_display", selectedValues);
                    editor.apply();
                }
            }

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value that is not in the list, which leaves
                // the summary null.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelect = (MultiSelectListPreference) preference;
                HashSet<String> selectedValues = (HashSet<String>) value;
                StringBuilder summary = new StringBuilder();
                // Each stored value is parsed as an index into the entries, taken in set iteration
                // order. For example, {"0", "2"} with entries A, B, C builds "A, C, ", and
                // dropping the last two characters gives "A, C".
                for (String selected : selectedValues) {
                    int index = Integer.valueOf(selected);
                    summary.append(multiSelect.getEntries()[index]).append(", ");
                }
                String summaryStr = summary.toString();
                int endIndex = summaryStr.length() - 2;
                preference.setSummary(summaryStr.substring(0, endIndex));
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value shows the silent label. A URI whose ringtone can't be
                // loaded leaves the summary null.
                if (stringValue.isEmpty()) {
                    preference.setSummary(R.string.preferences_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    preference.setSummary(ringtone != null ? ringtone.getTitle(preference.getContext()) : null);
                }
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be inflated before findPreference can return them below.
            addPreferencesFromResource(R.xml.preferences_general);

            bindListener(findPreference("remember_me"));
            bindListener(findPreference("user_types_to_display"));
            bindListener(findPreference("notifications_new_message_ringtone"));
            bindListener(findPreference("notifications_new_message_ringtone_priority"));

            // The cached credentials must already be set, because their clinic name and address
            // are read directly.
            Credentials credentials = PubNubController.getInstance().cachedCredentials;
            Preference accountName = findPreference("account_details_name");
            accountName.setSelectable(false);
            accountName.setSummary(credentials.clinicName);
            Preference accountAddress = findPreference("account_details_address");
            accountAddress.setSelectable(false);
            accountAddress.setSummary(credentials.clinicAddress);
            Preference logOutButton = findPreference("account_details_log_out");
            logOutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new LogOutDialog().show(getFragmentManager(), null);
                    return true;
                }
            });

            Preference footer = findPreference("footer_label");
            footer.setSelectable(false);
            // The footer format is filled with the version string and the current date and time.
            footer.setSummary(String.format(getString(R.string.preferences_footer_text), "1.2.9", new Date()));
        }
    }

    public void logOut() {
        // The controller logs out first, and then this screen closes.
        PubNubController.getInstance().logOut();
        finish();
    }

    /**
     * Attaches the shared listener, then calls it once with the value stored under the
     * preference's key so the summary is filled in at startup. For "remember_me" this also
     * rewrites the value and notifies the controller each time the screen opens.
     */
    private static void bindListener(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        Map<String, ?> allPreferences = preferences.getAll();
        preferenceChangeListener.onPreferenceChange(preference, allPreferences.get(preference.getKey()));
    }

}
