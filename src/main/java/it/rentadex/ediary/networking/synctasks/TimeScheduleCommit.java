/*
 * Uploads local time-schedule hours to the server and records the server's acknowledgements. The
 * CommitTimeSchedule worker opens one Database in its constructor and uses it in both steps.
 * buildRequest reads two hour lists from TimeScheduleDatabaseHelper, serializes them with Gson as
 * "u" and "o", and posts them, or marks the task skipped when both lists are empty.
 * executeOnResponse then passes each "u" entry to onHourSync and each "c" entry to onHourCommited.
 * Whichever path ends the run also closes the database.
 */
package it.rentadex.ediary.networking.synctasks;

import com.google.gson.Gson;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.TimeScheduleHour;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeScheduleCommit extends SyncTask {
    public TimeScheduleCommit(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.COMMIT_TIMESCHEDULE;
    }

    @Override
    public void perform() {
        final CommitTimeSchedule req = new CommitTimeSchedule(this);
        req.execute();
    }

    private class CommitTimeSchedule extends ApiBackgroundWorker {
        /**
         * This field is owned by one worker instance, so buildRequest and executeOnResponse must
         * run on the same instance.
         */
        private Database mDatabase;
        protected CommitTimeSchedule(SyncTask task) {
            super(task);
            // The database opened here is closed in the skip branch, on a failed post or after the
            // response is handled, so each worker instance serves one run only.
            mDatabase = new Database(TimeScheduleCommit.this.getApiService());
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                List<TimeScheduleHour> unsyncedHours = TimeScheduleDatabaseHelper.getUnsyncedHours(mDatabase);
                List<TimeScheduleHour> outsyncHours = TimeScheduleDatabaseHelper.getOutOfSyncHours(mDatabase);
                Gson g = new Gson();
                HashMap<String, String> postParams = new HashMap<>();
                // Both lists are serialized before the empty check, so the JSON is built even for
                // a run that is then skipped.
                postParams.put("u", g.toJson(unsyncedHours));
                postParams.put("o", g.toJson(outsyncHours));
                //If neither list has elements, skip the task
                if(unsyncedHours.isEmpty() && outsyncHours.isEmpty()){
                    mDatabase.close();
                    // With the skip flag set, the null return marks a skipped run rather than a
                    // failed post. The database is already closed before this point.
                    this.setSkipTask(true);
                    return null;
                }
                // Any IOException from the post falls to the catch below, which closes the
                // database.
                return TimeScheduleCommit.this.serverPost("timescheduleCommit.php", postParams);
            } catch (IOException e){
                e.printStackTrace();
                mDatabase.close();
                return null;
            }
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                //First, sync all the hours that have been uploaded
                JSONArray syncedHours = response.getJSONArray("u");
                // Every "u" entry hands its "l" and "s" longs to onHourSync, in that order.
                for(int j= 0; j < syncedHours.length(); j++){
                    JSONObject thisObject = syncedHours.getJSONObject(j);
                    TimeScheduleDatabaseHelper.onHourSync(thisObject.getLong("l"), thisObject.getLong("s"), mDatabase);
                }
                //last, sync all the hours that have been commited on server
                JSONArray committedHours = response.getJSONArray("c");
                // The "u" array is processed before "c". A "c" entry supplies only its "l" value.
                for(int k = 0; k < committedHours.length(); k++){
                    JSONObject thisObject = committedHours.getJSONObject(k);
                    TimeScheduleDatabaseHelper.onHourCommited(thisObject.getLong("l"), mDatabase);
                }
            } catch (JSONException e){
                // A missing key or a bad entry ends both loops at that point, but entries already
                // applied remain in the database.
                e.printStackTrace();
            }
            // Runs after a JSONException too, so the database opened in the constructor is closed
            // on this path as well.
            mDatabase.close();
        }
    }

}
