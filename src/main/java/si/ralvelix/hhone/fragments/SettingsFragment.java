/*
 * Fills a framework PreferenceFragment from the R.xml.settings resource when it is created; the
 * preference framework writes each change itself.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import si.ralvelix.hhone.R;

/**
 * The settings page. Its preferences are the default shared preferences that TvActivity reads in
 * onCreate, so changes apply at the next start.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
