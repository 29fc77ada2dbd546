/*
 * Collects a username or email and a password, saves them to preferences and queues a login sync
 * task, whose answer arrives in onSyncComplete. On success the user is welcomed and sent, in a
 * fresh task, to the main screen if the device knows of a class, or to the class-join screen
 * otherwise. On failure both fields show an error.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.rentadex.ediary.R;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

public class UserLogin extends Activity
{

    private EditText loginUsername;
    private EditText loginPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_utente);

        loginUsername = (EditText) findViewById(R.id.logUsername);
        loginPassword = (EditText) findViewById(R.id.logEmail);

        ((TextView) findViewById(R.id.password_forgot)).setMovementMethod(
                LinkMovementMethod.getInstance());

        Button loginSubmit = (Button) findViewById(R.id.logSubmit);
        loginSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onLoginSubmit(); }
        });
    }

    private void onLoginSubmit()
    {

        // Only emptiness is checked. The first empty field gets the error and nothing is sent.
        if(loginUsername.getText().toString().isEmpty())
            loginUsername.setError(getResources().getString(R.string.inserisci_username_email));
        else if(loginPassword.getText().toString().isEmpty())
            loginPassword.setError(getResources().getString(R.string.inserisci_password));
        else
        {
            Utilities.hideKeyboard(this);

            /* Put credentials in the preferences. */
            PreferencesManager.putString(PreferenceKey.LOGIN_USERNAME.getKey(),
                    loginUsername.getText().toString(), this);
            PreferencesManager.putString(PreferenceKey.LOGIN_PASSWORD.getKey(),
                    loginPassword.getText().toString(), this);

            /* Sync with the server to check if the credentials are valid. */
            ApiManager.addFirst(this, SyncTask.USER_LOGIN, new SyncTaskOptions(true, true, true, true));
        }
    }

    @Override
    protected void onSyncComplete(Bundle response)
    {
        // The base handler runs before the result is inspected.
        super.onSyncComplete(response);

        // Bundle.getBoolean returns false for a missing key, so a response without the success
        // flag counts as a failed login.
        if(response.getBoolean("success"))
        {
            // The welcome names the user as ClientStatus reports them after the sync.
            Toast.makeText(this, getResources().getString(R.string.welcome_back,
                    ClientStatus.getUsername(this)), Toast.LENGTH_SHORT).show();

            Intent i;

            if(ClientStatus.hasClass(this))
            {
                /* Enter the class only if this device knows he has a class. */
                CloudMessagingService.registerForMessages(this);
                /* Ask the main activity to sync as soon as it starts. */
                i = new Intent(this, MainActivity.class);
                i.putExtra("force_sync_on_start", true);
            }
            else
                i = new Intent(this, ClassJoin.class);

            // Clearing the task removes the login screen from the back stack, so Back cannot
            // return to it.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else // LOGIN FAILED.
        {
            // The response is not inspected beyond the flag, so both fields get the same message.
            loginUsername.setError(getResources().getString(R.string.login_fallito));
            loginPassword.setError(getResources().getString(R.string.login_fallito));
        }
    }
}
