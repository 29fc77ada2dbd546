/*
 * Registers a new class on classRegistration.php from the name, school and location already saved
 * in preferences, and stores the returned class token on success. Those three preferences must be
 * written before the task runs. A refused registration deletes them again, so they do not stay
 * behind without a token.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassRegistration extends SyncTask{

    public ClassRegistration(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.CLASS_REGISTRATION;
    }

    @Override
    protected void perform() {
        new ClassRegistrationRequest(this).execute();
    }

    private class ClassRegistrationRequest extends ApiBackgroundWorker{

        PreferencesManager aPreferencesManager = new PreferencesManager(getApiService());

        protected ClassRegistrationRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                // These values come from preferences rather than task arguments, so the caller has
                // to write them first.
                postParams.put("classname", aPreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey()));
                postParams.put("classschool", aPreferencesManager.getString(PreferenceKey.CLASS_SCHOOL.getKey()));
                postParams.put("classlocation", aPreferencesManager.getString(PreferenceKey.CLASS_LOCATION.getKey()));

                response = serverPost("classRegistration.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                if (response.getBoolean("success")){
                    // Here "c" holds the token string itself, unlike the ClassActivities and
                    // FacebookLogin replies, where "c" is an object of class details.
                    ClientStatus.storeClassToken(response.getString("c"), getApiService());
                }
                else{
                    // A refused registration removes the pending class details; a reply that
                    // cannot be parsed goes to the catch block and keeps them.
                    aPreferencesManager.deletePreference(PreferenceKey.CLASS_NAME.getKey());
                    aPreferencesManager.deletePreference(PreferenceKey.CLASS_LOCATION.getKey());
                    aPreferencesManager.deletePreference(PreferenceKey.CLASS_SCHOOL.getKey());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
