package it.rentadex.ediary.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import it.rentadex.ediary.R;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.networking.synctasks.ClassEdit;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

/**
 * Edits the class name, school and location. Task 23 sends them with the user's password and
 * stores them once the server accepts; only then does the screen close with RESULT_OK.
 */
public class ClassInfoManage extends Activity
{

	private EditText mClassName;
	private EditText mClassSchool;
	private EditText mClassLocation;
	private EditText mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gestione_dati_classe);
		setTitle(R.string.modifica_dati_classe);

		mClassName = (EditText) findViewById(R.id.edit_nome_classe);
		mClassSchool = (EditText) findViewById(R.id.edit_scuola_classe);
		mClassLocation = (EditText) findViewById(R.id.edit_citta_classe);
		mPassword = (EditText) findViewById(R.id.edit_password_classe);

		// Only on the first creation, so a recreated screen keeps what the user typed.
		if(savedInstanceState == null)
		{
			mClassName.setText(PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), this));
			mClassSchool.setText(PreferencesManager.getString(PreferenceKey.CLASS_SCHOOL.getKey(), this));
			mClassLocation.setText(PreferencesManager.getString(PreferenceKey.CLASS_LOCATION.getKey(), this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_gestione_dati_classe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.actionbar_salva_dati_classe)
		{
			String name = mClassName.getText().toString().trim();
			String password = mPassword.getText().toString();
			if(name.isEmpty())
				mClassName.setError(getResources().getString(R.string.inserisci_nome_classe));
			else if(password.isEmpty())
				mPassword.setError(getResources().getString(R.string.inserisci_password));
			else
			{
				// Success is reported so that onSyncComplete hears task 23; errors and progress use
				// dialogs.
				ApiManager.addFirst(this, SyncTask.CLASS_EDIT, new SyncTaskOptions(true, true, true, true),
						ClassEdit.buildArgs(name, mClassSchool.getText().toString().trim(),
								mClassLocation.getText().toString().trim(), password));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSyncComplete(Bundle response)
	{
		super.onSyncComplete(response);
		if(response.getInt("task") == SyncTask.CLASS_EDIT)
		{
			if(response.getBoolean("success"))
			{
				// ClassEdit has already stored the new values, which ClassInfo reads back.
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// The server refused the password: nothing was stored.
				mPassword.setError(getResources().getString(R.string.password_errata));
			}
		}
	}
}
