/*
 * Logs a user in with the credentials held in preferences. perform starts a LoginRequest
 * AsyncTask. Its doInBackground posts the username and password, each passed through
 * RsaEncryptor.encrypt, plus a device string to userLogin.php. Its onPostExecute checks the
 * response with validateServerResponse. On "success" it stores the username and email through
 * ClientStatus, and the class token, name, school and city when "c" is present. It then deletes
 * the stored login credentials and hands a bundle of the response to ApiService. A null or invalid
 * response, or a JSONException, reports onTaskError instead.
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

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin extends SyncTask {
    public UserLogin(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.USER_LOGIN;
    }

    @Override
    public void perform() {
        // Each run creates its own LoginRequest, which reads the credentials afresh.
        LoginRequest req = new LoginRequest();
        req.execute();
    }

    private class LoginRequest extends AsyncTask<Void,Void,JSONObject>{
        /**
         * The field is set in the constructor and read on the background thread in doInBackground.
         */
        PreferencesManager aPreferencesManager;

        public LoginRequest(){
            // This runs on the thread that calls perform, before execute moves the work to the
            // background.
            this.aPreferencesManager = new PreferencesManager(getApiService());
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("login", RsaEncryptor.encrypt(this.aPreferencesManager.getString(PreferenceKey.LOGIN_USERNAME.getKey())));
                postParams.put("loginpassword", RsaEncryptor.encrypt(this.aPreferencesManager.getString(PreferenceKey.LOGIN_PASSWORD.getKey())));
                // The device is sent as manufacturer, model and device name separated by "|"
                // characters.
                postParams.put("device", Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE);

                // serverPost belongs to the enclosing SyncTask. On an IOException it is skipped,
                // and a null response reaches onPostExecute.
                response = serverPost("userLogin.php", postParams);
            } catch (IOException e){
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // The null check comes first, so validateServerResponse is never called with null.
            if(response != null && validateServerResponse(response)){
                try{
                    PreferencesManager prefManager = new PreferencesManager(getApiService());

                    // A missing "success" key throws JSONException, which ends in onTaskError and
                    // leaves the stored credentials in place.
                    if(response.getBoolean("success")) {
                            JSONObject user = response.getJSONObject("u");
                            ClientStatus.storeUsername(user.getString("username"), getApiService());
                            ClientStatus.storeUseremail(user.getString("email"), getApiService());

                        // isNull is true both when "c" is absent and when it holds JSON null, so
                        // the class preferences are left unchanged in either case.
                        if(!response.isNull("c")) {
                            //Save the class data on the phone
                            JSONObject clazz = response.getJSONObject("c");
                            prefManager.putString(PreferenceKey.CLASS_TOKEN.getKey(), clazz.getString("token"));
                            prefManager.putString(PreferenceKey.CLASS_NAME.getKey(), clazz.getString("name"));
                            prefManager.putString(PreferenceKey.CLASS_SCHOOL.getKey(), clazz.getString("school"));
                            prefManager.putString(PreferenceKey.CLASS_LOCATION.getKey(), clazz.getString("city"));
                        }
                    }

                    //erase username and password:
                    prefManager.deletePreference(PreferenceKey.LOGIN_PASSWORD.getKey());
                    // Both credentials are deleted even when "success" is false, as long as the
                    // response was valid and parsing did not throw.
                    prefManager.deletePreference(PreferenceKey.LOGIN_USERNAME.getKey());

                    // The service gets the whole response as a bundle, so a refused login is still
                    // reported as completed rather than as an error.
                    getApiService().onTaskComplete(UserLogin.this, bundleFromResponse(response));
                } catch(JSONException e){
                    e.printStackTrace();
                    // A JSON error skips the credential deletion above, so the stored credentials
                    // remain.
                    getApiService().onTaskError(UserLogin.this);
                }
            } else {
                //Notify the service that an error occurred while retrieving userdata
                getApiService().onTaskError(UserLogin.this);

            }
        }

    }
}
