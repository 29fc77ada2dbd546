/*
 * Tells classLeave.php that the user is leaving the class. Only when the server answers with
 * success does it remove the class's local data: the database is reset, and the class token, class
 * details, sync marks and status flags are removed from preferences. A failed or unparsable reply
 * leaves all local data untouched.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.database.Database;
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

public class ClassLeave extends SyncTask {

    public ClassLeave(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.CLASS_LEAVE;
    }

    @Override
    protected void perform() {
        new ClassLeaveRequest(this).execute();
    }

    private class ClassLeaveRequest extends ApiBackgroundWorker {

        protected ClassLeaveRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                // The map stays empty, so this task posts no fields of its own.
                HashMap<String, String> postParams = new HashMap<String, String>();
                response = serverPost("classLeave.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                if (response.getBoolean("success")){
                    Database db = new Database(getApiService());
                    // The database is reset before any preference is cleared, so if the reset
                    // throws, every preference is still in place.
                    db.reset();
                    PreferencesManager prefManager = new PreferencesManager(getApiService());
                    prefManager.deletePreference(PreferenceKey.CLASS_TOKEN.getKey());
                    prefManager.deletePreference(PreferenceKey.CLASS_NAME.getKey());
                    prefManager.deletePreference(PreferenceKey.CLASS_SCHOOL.getKey());
                    prefManager.deletePreference(PreferenceKey.CLASS_LOCATION.getKey());
                    // Deleting the download marks makes later sync tasks start from their
                    // defaults, e.g. ClassActivities then posts "t" as 0.
                    prefManager.deletePreference(PreferenceKey.SYNC_SUBJECTS_DOWNLOAD.getKey());
                    prefManager.deletePreference(PreferenceKey.SYNC_HOMEWORKS_DOWNLOAD.getKey());
                    prefManager.deletePreference(PreferenceKey.SYNC_TIMESCHEDULE_DOWNLOAD.getKey());
                    prefManager.deletePreference(PreferenceKey.SYNC_GRADES_DOWNLOAD.getKey());
                    prefManager.deletePreference(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey());
                    // Status flags and homeworks queued for notification belong to the old class
                    // and are dropped with it.
                    prefManager.deletePreference(PreferenceKey.STATUS_SYNC_ASAP.getKey());
                    prefManager.deletePreference(PreferenceKey.STATUS_SESSION_EXPIRED.getKey());
                    prefManager.deletePreference(PreferenceKey.NOTIFICATIONS_HOMEWORKS_TO_NOTIFY.getKey());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
