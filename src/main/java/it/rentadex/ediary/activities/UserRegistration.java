/*
 * Checks a new account's username, email and password locally, saves them to preferences and
 * queues a registration sync task. The answer comes back through onSyncComplete. Success opens the
 * class-join screen in a fresh task; failure turns the returned code into a message on the
 * matching field.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.rentadex.ediary.R;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.Utilities;

/**
 * Class for user registration.
 * */
public class UserRegistration extends Activity
{

    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;
    private Button mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registrazione_utente);

        mUsername = (EditText) findViewById(R.id.logUsername);
        mEmail = (EditText) findViewById(R.id.logEmail);
        mPassword = (EditText) findViewById(R.id.regPassword);

        mSubmit = (Button) findViewById(R.id.regSubmit);
        mSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                registrationSubmit();
            }
        });

        ((TextView) findViewById(R.id.termini_di_servizio)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.privacy_policy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void registrationSubmit()
    {

        // All three checks run even after one fails, so every invalid field shows its error at the
        // same time.
        boolean v = true; // Fields validation.

        // The length range is inclusive, 3 to 32 characters: "ab" fails, "abc" passes, and 33
        // characters fail.
        if(mUsername.getText().toString().length() < 3 || mUsername.getText().toString().length() > 32)
        {
            v = false;
            mUsername.setError(getResources().getString(R.string.lunghezza_username));
        }

        // The address must be non-empty and match Android's Patterns.EMAIL_ADDRESS.
        if(mEmail.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches())
        {
            v = false;
            mEmail.setError(getResources().getString(R.string.indirizzo_email_valido));
        }

        // The password uses the same inclusive 3 to 32 range as the username.
        if(mPassword.getText().toString().length() < 3 || mPassword.getText().toString().length() > 32)
        {
            v = false;
            mPassword.setError(getResources().getString(R.string.lunghezza_password));
        }

        if(v) // Everything OK, continue with syncing account to server.
        {
            // The values are saved under the REG_ keys, which are separate from the LOGIN_ keys
            // used by the login screen.
            PreferencesManager preferencesManager = new PreferencesManager(this);

            preferencesManager.putString(PreferenceKey.REG_USERNAME.getKey(), mUsername.getText().toString());
            preferencesManager.putString(PreferenceKey.REG_EMAIL.getKey(), mEmail.getText().toString());
            preferencesManager.putString(PreferenceKey.REG_PASSWORD.getKey(), mPassword.getText().toString());

            Utilities.hideKeyboard(this);

            // Reached only when all three checks pass.
            ApiManager.addFirst(this, SyncTask.USER_REGISTRATION, new SyncTaskOptions(true, true, true, true));
        }
    }

    /**
     * Called from onSyncComplete with the response's code. Codes other than 0, 1, 3 and 4, such as
     * 2, match no case and leave every field unchanged.
     */
    public void onRegistrationErrors(int resCode)
    {

        /* Show the server's error code on the matching field. */
        switch(resCode)
        {
            case 0:
            {
                mUsername.setError(getResources().getString(R.string.username_occupato));
                break;
            }
            // Codes 1 and 3 both mark the email field, each with its own message.
            case 1:
            {
                mEmail.setError(getResources().getString(R.string.email_occupata));
                break;
            }
            case 3:
            {
                mEmail.setError(getResources().getString(R.string.no_emoji_email));
                break;
            }
            case 4:
            {
                mPassword.setError(getResources().getString(R.string.no_emoji_password));
                break;
            }
        }
    }

    @Override
    protected void onSyncComplete(Bundle response)
    {
        // A missing success flag reads as false, so that response is handled as a failure and its
        // code is passed on.
        if(response.getBoolean("success"))
        {
            Intent nIntent = new Intent(this, ClassJoin.class);
            // The task is cleared so that Back cannot return to the registration form.
            nIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(nIntent);
        }
        else // REGISTRATION FAILED.
            onRegistrationErrors(response.getInt("code"));
    }

}
