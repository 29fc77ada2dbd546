package it.rentadex.ediary;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the class data kept in the preferences (class name, school type and name, city): the
 * same fields Registration asks for.
 */
public class ClassSettings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_registration);
	}
}
