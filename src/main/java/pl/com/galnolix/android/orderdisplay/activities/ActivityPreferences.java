package pl.com.galnolix.android.orderdisplay.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.com.galnolix.android.orderdisplay.R;

/**
 * Edits the preferences that ActivityMain reads in reloadView.
 */
public class ActivityPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
