/*
 * Downloads time-schedule hour changes from the server into the local database. perform starts a
 * DownloadTimeSchedule worker, whose buildRequest posts the stored SYNC_TIMESCHEDULE_DOWNLOAD
 * timestamp as "t". Its executeOnResponse walks the "h" array and looks up each hour by server id.
 * It updates known hours that are older than the server's lastedit and creates unknown hours
 * unless they are marked deleted. Each hour's subject_id is resolved through
 * SubjectsDatabaseHelper.getSubjectByServerID, so an hour links to a local subject only if that
 * subject is already stored. For every entry the stored timestamp is raised, and each written
 * hour's local id is broadcast.
 */
package it.rentadex.ediary.networking.synctasks;

import android.content.Intent;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeScheduleDownload extends SyncTask {
    public TimeScheduleDownload(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.DOWNLOAD_TIMESCHEDULE;
    }

    @Override
    public void perform() {
        // A new worker is created on each run. Between runs only the preferences timestamp
        // persists.
        final DownloadTimeSchedule req = new DownloadTimeSchedule(this);
        req.execute();
    }

    private class DownloadTimeSchedule extends ApiBackgroundWorker {

        protected DownloadTimeSchedule(SyncTask task) {
            super(task);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                // The default of 0 is sent when no download has ever stored a timestamp.
                postParams.put("t", Long.toString(PreferencesManager.getLong(PreferenceKey.SYNC_TIMESCHEDULE_DOWNLOAD.getKey(), mSyncTask.getApiService(), 0L)));
                // An IOException is printed and a null response is returned to the worker.
                response = TimeScheduleDownload.this.serverPost("timescheduleDownload.php", postParams);
            } catch (IOException e){
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            // The database opened here is closed after the loop at the end of this method,
            // including after a JSONException.
            Database db = new Database(mSyncTask.getApiService());

            try {
                JSONArray hours = response.getJSONArray("h");
                // The loop stops at the first malformed entry. Earlier hours stay written, and
                // their timestamps have already been recorded.
                for(int i = 0; i < hours.length(); i++){
                    JSONObject thisHour = hours.getJSONObject(i);
                    //Search if the id of the hour we're dealing with here, already exists in the local database
                    TimeScheduleHour localGuy = TimeScheduleDatabaseHelper.getHourByServerID(thisHour.getLong("id"), db);
                    boolean addedHour = false;
                    // id stays -1 exactly when addedHour is false, and then no broadcast is sent.
                    long id = -1;
                    if(localGuy != null){
                        //If a matching hour has been found, possibly update it
                        if(localGuy.getSyncTime() < thisHour.getInt("lastedit")){
                            // The subject is looked up again on every update, so a changed
                            // subject_id on the server moves the hour to that subject's local
                            // record.
                            localGuy.setSubject(SubjectsDatabaseHelper.getSubjectByServerID(thisHour.getLong("subject_id"), db));
                            localGuy.setDayID(thisHour.getInt("day"));
                            localGuy.setOrder(thisHour.getInt("day_order"));
                            localGuy.setAmount(thisHour.getInt("amount"));
                            localGuy.setNotes(thisHour.getString("notes"));
                            // Only the value 1 counts as deleted. Any other number clears the
                            // flag.
                            localGuy.setDeleted(thisHour.getInt("deleted") == 1 ? true : false);

                            TimeScheduleDatabaseHelper.editHour(localGuy, true, db);
                            addedHour = true;
                            // The broadcast carries the local id of the edited hour.
                            id = localGuy.getID();
                        }
                    } else {
                        //If no hour to update were found, create a new hour
                        if(thisHour.getInt("deleted") != 1){
                            Subject hourSubject = SubjectsDatabaseHelper.getSubjectByServerID(thisHour.getLong("subject_id"), db);
                            TimeScheduleHour newHour = new TimeScheduleHour(null, thisHour.getLong("id"), hourSubject,
                                    thisHour.getString("notes"), thisHour.getInt("amount"), thisHour.getInt("day_order"),
                                    thisHour.getInt("day"), thisHour.getInt("deleted") == 1 ? true : false, thisHour.getInt("lastedit"),
                                    null);
                            // The local id comes from addHour, since the new hour was built with a
                            // null local id.
                            id = TimeScheduleDatabaseHelper.addHour(newHour, true, db);
                            addedHour = true;

                        }
                    }

                    //broadcast sync completed to service
                    if(addedHour){
                        // Here the broadcast is sent before the timestamp update, which happens at
                        // the end of each iteration.
                        Intent intent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                        intent.putExtra(ApiService.SYNCEVENT_HOUR_SYNCED, id);
                        mSyncTask.getApiService().sendBroadcast(intent);
                    }
                    //Update last server edit timestamp:
                    PreferencesManager.updateIfGreater(PreferenceKey.SYNC_TIMESCHEDULE_DOWNLOAD.getKey(), thisHour.getLong("lastedit"), mSyncTask.getApiService());
                }

            } catch (JSONException e){
                e.printStackTrace();
            }
            db.close();
        }
    }
}
