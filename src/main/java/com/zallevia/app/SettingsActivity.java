package com.zallevia.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Its keys, such as user, pass and url, land in the default preferences the app reads.
		addPreferencesFromResource(R.xml.preferences);
	}
}
