/*
 * Entry screen for a user who is not logged in. A logged-in user is sent straight on with no
 * layout shown: to MainActivity after ApiManager.fullSync is called, or to ClassJoin when the
 * account has no class. Otherwise the screen offers login, registration and Facebook login
 * buttons. A Facebook login stores the access token in preferences and queues a FACEBOOK_LOGIN
 * sync task. Its response reaches onSyncComplete, which either routes the user on or shows an
 * error dialog chosen by the response code. onResume shows a session-expired dialog once each time
 * a preference flag is set.
 */
package it.rentadex.ediary.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.rentadex.ediary.R;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;

import java.util.Arrays;

/**
 * Prima Activity che incontra un nuovo utente quando apre l'app, fornisce la possibilità di
 * registrarsi, collegarsi al proprio account eDiary o tramite rete sociale <code>Facebook</code>
 */
public class Welcome extends Activity {

    /**
     * Manager usato per fornire il login tramite Facebook
     */
    private CallbackManager mCallBackManager;
    /**
     * Receives the outcome of the Facebook login started by the third button. It gets results only
     * because onActivityResult forwards them through mCallBackManager, with which it is registered
     * in onCreate.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            String facebookAccessToken =
                    loginResult.getAccessToken().getToken(); //Recupero il token per l'accesso
            PreferencesManager.putString(PreferenceKey.LOGIN_FACEBOOKTOKEN.getKey(),
                    facebookAccessToken, Welcome.this); //Lo salvo nelle preferenze
            // The login is completed through a FACEBOOK_LOGIN sync task, and its response is
            // handled in onSyncComplete.
            ApiManager.addFirst(Welcome.this, SyncTask.FACEBOOK_LOGIN,
                    new SyncTaskOptions(true, true, true, true));
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {
            // When authorization fails while a Facebook token is still cached, the cached session
            // is logged out and the login is restarted with the same permissions, instead of the
            // error being reported.
            if (error instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(Welcome.this,
                        Arrays.asList("public_profile", "email")); //Riavvio il processo di login
            } else {
                // Any other error is shown as a long Toast: the generic message, a blank line,
                // then the SDK's localized message.
                String message = getResources().getString(R.string.facebook_login_error) + "\n\n"
                        + error.getLocalizedMessage();
                Toast.makeText(Welcome.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) { //Start dell'Activity
        super.onCreate(savedInstanceState);
        if (ClientStatus.isLogged(this)) { //Se l'utente è già loggato lancio l'Activity che serve
            Intent i;
            // Users with a class go to MainActivity after the full sync is requested; users
            // without one must first join a class.
            if (ClientStatus.hasClass(this)) {
                ApiManager.fullSync(this, new SyncTaskOptions());
                i = new Intent(this, MainActivity.class);
            } else {
                i = new Intent(this, ClassJoin.class);
            }
            // NEW_TASK together with CLEAR_TASK empties the task, so Welcome is removed and Back
            // cannot return to it. The zero transition hides the hop, since this branch never sets
            // a layout.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(0, 0);
        } else {
            // The SDK is initialised before the CallbackManager is created and the LoginManager is
            // used below. The callback must be registered before the button can start a login.
            FacebookSdk.sdkInitialize(getApplicationContext());
            setContentView(R.layout.activity_welcome); //Setto la Layout dell'activity
            mCallBackManager = CallbackManager.Factory.create(); //Creo il Manager per il login
            LoginManager.getInstance().registerCallback(mCallBackManager, mFacebookCallback);
            Button login = (Button) findViewById(R.id.button1); //Quando premuto parte l'Activity per il login
            Button register =
                    (Button) findViewById(R.id.button2); //Quando premuto parte l'Activity per la registrazione
            Button fblogin = (Button) findViewById(R.id.button3);

            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Welcome.this, UserLogin.class);
                    startActivity(i);
                }
            });

            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Welcome.this, UserRegistration.class);
                    startActivity(i);
                }
            });

            fblogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for public profile and email; the result comes back through
                    // onActivityResult to mFacebookCallback.
                    LoginManager.getInstance()
                            .logInWithReadPermissions(Welcome.this,
                                    Arrays.asList("public_profile", "email"));
                }
            }); //Logica del login con Facebook
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag defaults to false and is cleared before the dialog is shown, so the dialog
        // appears once per time the flag is set rather than on every resume.
        if (PreferencesManager.getBoolean(PreferenceKey.STATUS_SESSION_EXPIRED.getKey(), this,
                false)) {
            PreferencesManager.putBool(PreferenceKey.STATUS_SESSION_EXPIRED.getKey(), false, this);
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(true,
                    getResources().getString(R.string.sessione_scaduta),
                    getResources().getString(R.string.sessione_scaduta_test),
                    getResources().getString(android.R.string.ok), null);
            dialog.show(getSupportFragmentManager(), "session_expired");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) { //Aggiunta del transfer tra Activity associato a Facebook
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to the CallbackManager is what delivers the Facebook login result to
        // mFacebookCallback; without it the callback is not invoked.
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void
    onSyncComplete(Bundle response) { //Callback chiamata al termine della sincronizzazione di login
        // Bundle.getBoolean returns false when "success" is missing, so such a response is treated
        // as a failure.
        if (response.getBoolean("success")) { //Server ha dato ok, log-in corretto
            Toast.makeText(this, getResources().getString(R.string.logged_as, ClientStatus.getUsername(this)),
                    Toast.LENGTH_LONG).show();
            Intent i;
            if (ClientStatus.hasClass(this)) {
                // Only users with a class register for cloud messages here, and the extra tells
                // MainActivity to sync on start.
                CloudMessagingService.registerForMessages(this);
                i = new Intent(Welcome.this, MainActivity.class);
                i.putExtra("force_sync_on_start", true);
            } else {
                i = new Intent(Welcome.this, ClassJoin.class);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            CustomDialogFragment dialog;
            // A missing "code" reads as 0 and shows the internal-error message. Code 2 and every
            // value other than 0, 1 and 3 fall to the generic Facebook login error.
            switch (response.getInt("code")) {
                case 0: //Errore interno
                    dialog = CustomDialogFragment.newInstance(true, getResources().getString(R.string.errore),
                            getResources().getString(R.string.facebook_internal_error),
                            getResources().getString(android.R.string.ok), null);
                    break;
                case 1: //Campi mancanti
                    dialog = CustomDialogFragment.newInstance(true, getResources().getString(R.string.errore),
                            getResources().getString(R.string.facebook_error_missing_fields),
                            getResources().getString(android.R.string.ok), null);
                    break;
                case 3: //Email già usata
                    dialog = CustomDialogFragment.newInstance(true, getResources().getString(R.string.errore),
                            getResources().getString(R.string.facebook_error_email_taken),
                            getResources().getString(android.R.string.ok), null);
                    break;
                default:
                    dialog = CustomDialogFragment.newInstance(true, getResources().getString(R.string.errore),
                            getResources().getString(R.string.facebook_login_error),
                            getResources().getString(android.R.string.ok), null);
                    break;
            }
            dialog.show(getSupportFragmentManager(), "facebook_login_error");
        }
    }
}
