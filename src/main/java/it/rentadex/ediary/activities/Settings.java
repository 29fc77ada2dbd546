package it.rentadex.ediary.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import it.rentadex.ediary.R;

/**
 * Impostazioni dell'utente, salvate nelle preferenze condivise con le chiavi di
 * {@link it.rentadex.ediary.preferences.PreferenceKey}. Si chiude tornando al chiamante, che le
 * rilegge (MainActivity la apre con il codice 2 per TimeTable).
 */
public class Settings extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up acts like Back, so the caller is not started again and receives the result.
		onBackPressed();
		return true;
	}

	public static class SettingsFragment extends PreferenceFragment
	{

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferenze_impostazioni);
		}
	}

}
