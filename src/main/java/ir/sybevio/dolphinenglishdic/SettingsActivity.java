package ir.sybevio.dolphinenglishdic;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * The settings screen. MainActivity opens it straight on GeneralPreferenceFragment, without
 * headers. The preferences are stored in the default SharedPreferences, where PreferencesFont
 * and the word list read them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * List font size (dic_font_size), word font size (word_font_size) and inline search
     * (inline_search).
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }
}
