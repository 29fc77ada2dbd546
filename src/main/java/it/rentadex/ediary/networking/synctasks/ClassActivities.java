/*
 * Downloads the class activity feed and member list from classActivities.php and mirrors them
 * locally. The worker's buildRequest posts the stored download mark with the device locale. Its
 * executeOnResponse merges activities by server id, rebuilds the members table, advances the mark
 * and, when present, stores class details. ClassLeave deletes the same mark, so the next request
 * after leaving sends 0.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.database.ClassInfoDatabaseHelper;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.ClassActivity;
import it.rentadex.ediary.objects.Member;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.Utilities;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassActivities extends SyncTask {

    public ClassActivities(ApiService pContext, SyncTaskOptions pOptions) {
        super(pContext, pOptions);
    }

    public int getTaskId() {
        return SyncTask.CLASS_ACTIVITIES;
    }

    @Override
    protected void perform() {
        new ClassActivitiesRequest(this).execute();
    }

    private class ClassActivitiesRequest extends ApiBackgroundWorker {

        PreferencesManager aPreferencesManager = new PreferencesManager(getContext());

        protected ClassActivitiesRequest(SyncTask pSyncTask) {
            super(pSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                // The download mark is 0 when nothing is stored yet and is kept in seconds, the
                // same unit written when a reply has no activities.
                postParams.put("t", Long.toString(aPreferencesManager.getLong(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey(), 0)));
                postParams.put("l", Locale.getDefault().toString());

                response = serverPost("classActivities.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                Database db = new Database(getContext());
                PreferencesManager prefManager = new PreferencesManager(getContext());

                JSONArray classActivities = response.getJSONArray("a");
                for (int i = 0; i < classActivities.length(); i++) {
                    JSONObject classActivity = classActivities.getJSONObject(i);
                    // Activities are matched by the server's id, so downloading the same item
                    // again updates its row instead of adding a duplicate.
                    ClassActivity dbClassActivity = ClassInfoDatabaseHelper.getClassActivityByServerID(classActivity.getLong("id"), db);
                    if (dbClassActivity == null) {
                        // New rows get a null local id; the server timestamp is in seconds and is
                        // multiplied by 1000 for Date, e.g. 1500 becomes 1500000 ms.
                        ClassInfoDatabaseHelper.insertClassActivity(new ClassActivity(null, classActivity.getLong("id"), classActivity.getString("action"), new Date(classActivity.getLong("timestamp") * 1000)), db);
                    } else {
                        // Only the action text of an existing row is refreshed; its stored
                        // timestamp is left as it was.
                        dbClassActivity.setAction(classActivity.getString("action"));
                        ClassInfoDatabaseHelper.editClasActivity(dbClassActivity, db);
                    }

                    // Each item's lastupdate is offered to updateIfGreater, so the next request's
                    // "t" depends on the values seen in this batch.
                    prefManager.updateIfGreater(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey(), classActivity.getLong("lastupdate"));
                }
                // Reading "m" before truncating means a reply without a member array throws here
                // and the old members stay in place.
                JSONArray membersArray = response.getJSONArray("m");
                // Members are not merged: the table is emptied and refilled from this reply, with
                // lastactivity converted from seconds to milliseconds.
                db.truncateTable("members");
                for (int j = 0; j < membersArray.length(); j++) {
                    JSONObject member = membersArray.getJSONObject(j);
                    ClassInfoDatabaseHelper.insertMember(new Member(member.getString("username"), new Date(member.getLong("lastactivity") * 1000)), db);
                }
                // With no activities there is no lastupdate to move the mark, so it is set to the
                // current UTC time in seconds instead.
                if (classActivities.length() == 0)
                    PreferencesManager.putLong(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey(), Utilities.currentTimeMillisUtc() / 1000, getApiService());
                // Class details are optional here; the server's "city" field is stored under
                // CLASS_LOCATION.
                if (response.has("c")){
                    JSONObject theClass = response.getJSONObject("c");
                    prefManager.putString(PreferenceKey.CLASS_NAME.getKey(), theClass.getString("name"));
                    prefManager.putString(PreferenceKey.CLASS_LOCATION.getKey(), theClass.getString("city"));
                    prefManager.putString(PreferenceKey.CLASS_SCHOOL.getKey(), theClass.getString("school"));
                }

                db.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
