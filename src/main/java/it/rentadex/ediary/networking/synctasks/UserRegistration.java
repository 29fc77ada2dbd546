/*
 * Registers a new user from registration data held in preferences. perform starts a
 * RegistrationRequest AsyncTask. Its doInBackground posts the username as read, the email and
 * password each passed through RsaEncryptor.encrypt, a device string and the default locale to
 * userRegistration.php. Its onPostExecute validates the reply. When "success" is true it stores
 * the username and email through ClientStatus and then deletes the three REG_ preferences. Every
 * valid reply goes to onTaskComplete as a bundle, while a null or invalid reply triggers
 * onTaskError.
 */
package it.rentadex.ediary.networking.synctasks;

import android.os.AsyncTask;
import android.os.Build;

import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.RsaEncryptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistration extends SyncTask {

    public UserRegistration(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);

    }

    @Override
    public int getTaskId() {
        return SyncTask.USER_REGISTRATION;
    }

    @Override
    protected void perform() {
        // A new request is created on each run, and its constructor captures a PreferencesManager
        // for the service.
        RegistrationRequest req = new RegistrationRequest();
        req.execute();
    }

    private class RegistrationRequest extends AsyncTask<Void,Void,JSONObject>{
        PreferencesManager aPreferencesManager;

        public RegistrationRequest(){
            // This runs on the calling thread. The same manager is later used on the background
            // thread and again in onPostExecute.
            this.aPreferencesManager = new PreferencesManager(getApiService());
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;

            try {
                HashMap<String, String> postParams = new HashMap<>();
                // Only the email and the password pass through RsaEncryptor.encrypt. The username
                // is sent as stored.
                postParams.put("username", this.aPreferencesManager.getString(PreferenceKey.REG_USERNAME.getKey()));
                postParams.put("useremail", RsaEncryptor.encrypt(this.aPreferencesManager.getString(PreferenceKey.REG_EMAIL.getKey())));
                postParams.put("userpassword", RsaEncryptor.encrypt(this.aPreferencesManager.getString(PreferenceKey.REG_PASSWORD.getKey())));
                // Manufacturer and model are joined by a single space.
                postParams.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                // The locale is sent in Locale.toString form, for example "en_US".
                postParams.put("l", Locale.getDefault().toString());

                response = serverPost("userRegistration.php", postParams);
            } catch (IOException e){
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // Null is checked first, so validateServerResponse only sees real responses.
            if(response != null && validateServerResponse(response)) {
                try {
                    // When "success" is false, the REG_ preferences are kept, and only the result
                    // bundle is passed on.
                    if(response.getBoolean("success")){
                        //store the registered user's name and email
                        ClientStatus.storeUsername(this.aPreferencesManager.getString(PreferenceKey.REG_USERNAME.getKey()), getApiService());
                        ClientStatus.storeUseremail(this.aPreferencesManager.getString(PreferenceKey.REG_EMAIL.getKey()), getApiService());

                        /*
                        Erase registration data from preferences:
                         */
                        this.aPreferencesManager.deletePreference(PreferenceKey.REG_EMAIL.getKey());
                        // The password is removed together with the email and username, so no
                        // registration entry is left after a success.
                        this.aPreferencesManager.deletePreference(PreferenceKey.REG_PASSWORD.getKey());
                        this.aPreferencesManager.deletePreference(PreferenceKey.REG_USERNAME.getKey());
                    }

                    //Notify the service that the server returned a registration result
                    getApiService().onTaskComplete(UserRegistration.this, bundleFromResponse(response));

                } catch (JSONException e){
                    e.printStackTrace();
                }
            } else {
                //Notify service that an error occurred while getting server reply
                getApiService().onTaskError(UserRegistration.this);
            }
        }
    }

}
