/*
 * Fetches the name, school and city of the class identified by CLASS_TEMP_TOKEN from classInfo.php
 * and stores them in the class preferences. It reads the same temporary token that ClassJoin later
 * turns into CLASS_TOKEN, and it changes neither token.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassInfo extends SyncTask {

    public ClassInfo(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.CLASS_INFO;
    }

    @Override
    protected void perform() {
        new ClassInfoRequest(this).execute();
    }

    private class ClassInfoRequest extends ApiBackgroundWorker {

        PreferencesManager aPreferencesManager = new PreferencesManager(getContext());

        protected ClassInfoRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                // getString is called without a default, so when no temporary token has been
                // stored the posted value is whatever the preferences return for a missing key.
                postParams.put("token", aPreferencesManager.getString(PreferenceKey.CLASS_TEMP_TOKEN.getKey()));

                response = serverPost("classInfo.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                // Only a true success flag writes preferences; the server's "city" field is saved
                // as CLASS_LOCATION, overwriting any class details already stored.
                if (response.getBoolean("success")){
                    JSONObject theClass = response.getJSONObject("c");
                    aPreferencesManager.putString(PreferenceKey.CLASS_NAME.getKey(), theClass.getString("name"));
                    aPreferencesManager.putString(PreferenceKey.CLASS_SCHOOL.getKey(), theClass.getString("school"));
                    aPreferencesManager.putString(PreferenceKey.CLASS_LOCATION.getKey(), theClass.getString("city"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
