package pl.com.galnolix.android.orderdisplay.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.com.galnolix.android.orderdisplay.R;
import pl.com.galnolix.android.orderdisplay.main.TAppOrderDisplay;

/**
 * Edits the preferences that ActivityMain reads in reloadView and TAppOrderDisplay reads at start.
 */
public class ActivityPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// A changed port moves the server at once; text that is no port number is not stored.
		findPreference("prefServerPort").setOnPreferenceChangeListener((preference, newValue) -> {
			try {
				TAppOrderDisplay.getInstance().startServer(Integer.parseInt((String) newValue));
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		});
	}
}
