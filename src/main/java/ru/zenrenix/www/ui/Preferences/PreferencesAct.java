package ru.zenrenix.www.ui.Preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import ru.zenrenix.www.R;

/**
 * The settings screen; opened for the connection data only, it shows just those.
 */
public class PreferencesAct extends AppCompatActivity {
    private static final String EXTRA_CONNECTION_ONLY = "connectionOnly";

    public static void show(Activity activity, boolean connectionOnly) {
        activity.startActivity(new Intent(activity, PreferencesAct.class).putExtra(EXTRA_CONNECTION_ONLY, connectionOnly));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment is restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Read from the host activity's intent, so the fragment needs no arguments of its own.
            boolean connectionOnly = requireActivity().getIntent().getBooleanExtra(EXTRA_CONNECTION_ONLY, false);
            // The "other" key must exist in the preferences XML, or findPreference gives null.
            findPreference("other").setVisible(!connectionOnly);
        }
    }
}
