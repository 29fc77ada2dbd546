/*
 * Confirms membership in the class behind the temporary token via classJoin.php and, on success,
 * promotes that token to the permanent CLASS_TOKEN preference.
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

public class ClassJoin extends SyncTask {

    public ClassJoin(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.CLASS_JOIN;
    }

    @Override
    protected void perform() {
        new ClassJoinRequest(this).execute();
    }

    private class ClassJoinRequest extends ApiBackgroundWorker {

        /**
         * Built from the ApiService rather than getContext; both buildRequest and
         * executeOnResponse go through this one instance.
         */
        PreferencesManager aPreferencesManager = new PreferencesManager(getApiService());

        protected ClassJoinRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<String, String>();
                // The temporary token is the only value posted.
                postParams.put("token", aPreferencesManager.getString(PreferenceKey.CLASS_TEMP_TOKEN.getKey()));

                response = serverPost("classJoin.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                if (response.getBoolean("success")){
                    // The temporary token is copied before it is deleted; reversing the two steps
                    // would store a missing value as the class token. On failure the temporary
                    // token stays, so a later join can post it again.
                    aPreferencesManager.putString(PreferenceKey.CLASS_TOKEN.getKey(), aPreferencesManager.getString(PreferenceKey.CLASS_TEMP_TOKEN.getKey()));
                    aPreferencesManager.deletePreference(PreferenceKey.CLASS_TEMP_TOKEN.getKey());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
