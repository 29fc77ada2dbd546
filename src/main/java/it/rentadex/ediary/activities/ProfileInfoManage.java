package it.rentadex.ediary.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;

/**
 * Shows the signed-in user's profile as stored on the device. The server offers no call to edit a
 * profile, so the screen only reads.
 */
public class ProfileInfoManage extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilo);
		setTitle(R.string.profilo);

		((TextView) findViewById(R.id.profilo_username)).setText(ClientStatus.getUsername(this));
		((TextView) findViewById(R.id.profilo_email)).setText(PreferencesManager.getString(PreferenceKey.STORED_USEREMAIL.getKey(), this));
		if(ClientStatus.isFacebookLogin(this))
			findViewById(R.id.profilo_facebook).setVisibility(View.VISIBLE);
	}
}
