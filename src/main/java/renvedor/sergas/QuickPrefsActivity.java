/*
 * Builds a settings screen from the preferences XML resource. One preference opens
 * DeveloperInfoActivity when clicked, and the general category's title is picked from the stored
 * language.
 */
package renvedor.sergas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class QuickPrefsActivity extends PreferenceActivity {
    String oldLanguage = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // The listener assumes this key exists in the preferences XML; if it is absent
        // findPreference returns null and this throws.
        Preference finishPref = findPreference("pref_static_field_key");
        finishPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(QuickPrefsActivity.this, DeveloperInfoActivity.class);
                QuickPrefsActivity.this.startActivity(myIntent);
                // Returning true marks the click as handled.
                return true;
            }
        });

        // The title is chosen once, here in onCreate. A stored language of es, or no stored value
        // since the default is es, selects general_es; any other value shows the general_gl
        // string.
        Preference gen = findPreference("second_category");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lg = prefs.getString("language","es");
        String galTitle = getResources().getString(R.string.general_gl);
        String title = "es".equals(lg) ? getResources().getString(R.string.general_es) : galTitle ;
        gen.setTitle(title);
    }




}
