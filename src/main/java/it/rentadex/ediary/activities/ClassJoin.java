package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.rentadex.ediary.R;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

/**
 * Schermata dell'utente collegato che non ha ancora una classe: si unisce a una classe con il suo
 * codice (task 5 per vederla, task 6 per entrarci) oppure ne crea una nuova (task 4), poi passa a
 * MainActivity.
 */
public class ClassJoin extends Activity
{

	private EditText mToken;
	private EditText mClassName;
	private EditText mClassSchool;
	private EditText mClassLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unisciti_classe);

		mToken = (EditText) findViewById(R.id.codice_classe_unisciti);
		mClassName = (EditText) findViewById(R.id.nome_classe_nuova);
		mClassSchool = (EditText) findViewById(R.id.scuola_classe_nuova);
		mClassLocation = (EditText) findViewById(R.id.citta_classe_nuova);

		findViewById(R.id.unisciti_classe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onJoinSubmit();
			}
		});

		findViewById(R.id.crea_classe).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCreateSubmit();
			}
		});
	}

	private void onJoinSubmit()
	{
		String token = mToken.getText().toString().trim();
		if(token.isEmpty())
			mToken.setError(getResources().getString(R.string.inserisci_codice_classe));
		else
		{
			Utilities.hideKeyboard(this);
			// Tasks 5 and 6 send the temporary token; task 6 makes it the class token.
			PreferencesManager.putString(PreferenceKey.CLASS_TEMP_TOKEN.getKey(), token, this);
			ApiManager.addFirst(this, SyncTask.CLASS_INFO, new SyncTaskOptions(true, true, true, true));
		}
	}

	private void onCreateSubmit()
	{
		if(mClassName.getText().toString().trim().isEmpty())
			mClassName.setError(getResources().getString(R.string.inserisci_nome_classe));
		else
		{
			Utilities.hideKeyboard(this);
			// Task 4 reads the class data from the preferences.
			PreferencesManager.putString(PreferenceKey.CLASS_NAME.getKey(), mClassName.getText().toString().trim(), this);
			PreferencesManager.putString(PreferenceKey.CLASS_SCHOOL.getKey(), mClassSchool.getText().toString().trim(), this);
			PreferencesManager.putString(PreferenceKey.CLASS_LOCATION.getKey(), mClassLocation.getText().toString().trim(), this);
			ApiManager.addFirst(this, SyncTask.CLASS_REGISTRATION, new SyncTaskOptions(true, true, true, true));
		}
	}

	@Override
	protected void onSyncComplete(Bundle response)
	{
		super.onSyncComplete(response);

		int task = response.getInt("task");
		if(!response.getBoolean("success"))
		{
			// The server refused: an unknown token, or a class it could not create.
			CustomDialogFragment.newInstance(true, getResources().getString(R.string.errore),
					getResources().getString(task == SyncTask.CLASS_REGISTRATION ? R.string.creazione_classe_fallita : R.string.CodeNotFound),
					getResources().getString(android.R.string.ok), null).show(getSupportFragmentManager(), "errore_classe");
		}
		else if(task == SyncTask.CLASS_INFO)
		{
			// Task 5 stored the data of the class found: the user sees it before joining.
			PreferencesManager preferencesManager = new PreferencesManager(this);
			CustomDialogFragment.newInstance(true, getResources().getString(R.string.JoinClass),
					getResources().getString(R.string.classe_trovata,
							preferencesManager.getString(PreferenceKey.CLASS_NAME.getKey()),
							preferencesManager.getString(PreferenceKey.CLASS_SCHOOL.getKey()),
							preferencesManager.getString(PreferenceKey.CLASS_LOCATION.getKey())),
					getResources().getString(R.string.unisciti),
					getResources().getString(R.string.annulla)).show(getSupportFragmentManager(), "conferma_classe");
		}
		else if(task == SyncTask.CLASS_JOIN)
			openClass();
		else if(task == SyncTask.CLASS_REGISTRATION)
		{
			// The new token is shown once, before entering the class.
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(false,
					PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), this), null,
					getResources().getString(R.string.Continue), null, CustomDialogFragment.CLASS_REGISTRATION_VIEW);
			dialog.getArguments().putString("token", ClientStatus.getClassToken(this));
			dialog.show(getSupportFragmentManager(), "classe_registrata");
		}
	}

	@Override
	public void onPositiveButtonPressed(CustomDialogFragment dialog)
	{
		super.onPositiveButtonPressed(dialog);
		if("conferma_classe".equals(dialog.getTag()))
			ApiManager.addFirst(this, SyncTask.CLASS_JOIN, new SyncTaskOptions(true, true, true, true));
		else if("classe_registrata".equals(dialog.getTag()))
			openClass();
	}

	/**
	 * Come dopo il login: iscrizione ai messaggi della classe e MainActivity con una sincronizzazione
	 * all'avvio, senza poter tornare indietro a questa schermata.
	 */
	private void openClass()
	{
		CloudMessagingService.registerForMessages(this);
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("force_sync_on_start", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
	}

}
