/*
 * Downloads subject changes from the server and merges them into the local database. perform
 * starts a DownloadSubjects worker. Its buildRequest posts the stored SYNC_SUBJECTS_DOWNLOAD
 * timestamp as "t". Its executeOnResponse walks the "s" array, updating local subjects that are
 * older than the server copy and inserting ones it has not seen. For every entry it raises the
 * stored timestamp to that entry's lastedit, and it broadcasts the local id of each subject it
 * wrote. That stored timestamp is the only state kept between runs, and it is what the next
 * request sends.
 */
package it.rentadex.ediary.networking.synctasks;

import android.content.Intent;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports DOWNLOAD_SUBJECTS as its task id and runs its work through the inner
 * ApiBackgroundWorker, so the request and the response handling follow that worker's lifecycle.
 */
public class SubjectsDownload extends SyncTask {

    public SubjectsDownload(ApiService apiService, SyncTaskOptions syncTaskOptions){
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.DOWNLOAD_SUBJECTS;
    }

    @Override
    public void perform() {
        // A new worker is created on each perform call, so no state carries over from an earlier
        // run except what is kept in preferences.
        final DownloadSubjects down = new DownloadSubjects(this);
        down.execute();
    }

    private class DownloadSubjects extends ApiBackgroundWorker {

        protected DownloadSubjects(SyncTask task) {
            super(task);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;

            try {
                HashMap<String, String> postParams = new HashMap<>();
                // When no timestamp has been stored yet, the request carries "0".
                postParams.put("t", Long.toString(PreferencesManager.getLong(PreferenceKey.SYNC_SUBJECTS_DOWNLOAD.getKey(), mSyncTask.getApiService(), 0L)));
                // An IOException is only printed, so response stays null and that null is what the
                // worker receives.
                response = SubjectsDownload.this.serverPost("subjectsDownload.php", postParams);
            } catch (IOException e){
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            // The database is opened per response and closed at the end of this method, after the
            // loop, whether or not a JSONException cut the loop short.
            Database db = new Database(mSyncTask.getApiService());

            try {
                JSONArray subjects = response.getJSONArray("s");
                // A JSONException part way through stops the remaining entries. Entries already
                // handled stay saved, and the timestamp has already advanced past them.
                for(int i = 0; i < subjects.length(); i++){
                    JSONObject thisSubject = subjects.getJSONObject(i);
                    boolean addedSubject = false;
                    // id stays -1 only when addedSubject stays false, and in that case no
                    // broadcast is sent.
                    long id = -1;
                    //Look for a subject that already has this server id
                    Subject localSubject = SubjectsDatabaseHelper.getSubjectByServerID(thisSubject.getLong("id"), db);
                    if(localSubject != null){
                        //A local subject has been found with this serverID. Compare lastedit dates:
                        if(localSubject.getSyncTime().intValue() < thisSubject.getInt("lastedit")){
                            localSubject.setName(thisSubject.getString("name"));
                            localSubject.setNote(thisSubject.getString("notes"));
                            localSubject.setColor(thisSubject.getString("color"));
                            // Only a value of exactly 1 marks the subject deleted, and any other
                            // number leaves it undeleted.
                            localSubject.setDeleted(thisSubject.getInt("deleted") == 1 ? true : false);

                            SubjectsDatabaseHelper.editSubject(localSubject, true, db);
                            addedSubject = true;
                            // The broadcast reports the local id, not the server id.
                            id = localSubject.getID();
                        }

                    } else {
                        //No local subject with this serverID has been found. create a new one:
                        Subject newSubj = new Subject(null, thisSubject.getLong("id"), thisSubject.getString("name"),
                                thisSubject.getString("color"), thisSubject.getString("notes"), thisSubject.getInt("deleted") == 1 ? true : false,
                                null, null);



                        // A new subject's local id comes from the insert, because the Subject was
                        // built with a null local id.
                        id = SubjectsDatabaseHelper.insertSubject(newSubj, true, db);
                        addedSubject = true;
                    }

                    //Update last edit server timestamp:
                    PreferencesManager.updateIfGreater(PreferenceKey.SYNC_SUBJECTS_DOWNLOAD.getKey(), thisSubject.getLong("lastedit"), mSyncTask.getApiService());

                    //Broadcast message to apiservice, if the subject has been added/edited
                    if(addedSubject){
                        // One broadcast goes out for each changed subject, not one per batch.
                        Intent broadcast = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                        broadcast.putExtra(ApiService.SYNCEVENT_SUBJECT_SYNCED, id);
                        mSyncTask.getApiService().sendBroadcast(broadcast);
                    }
                }

            } catch (JSONException e){
                e.printStackTrace();
            }
            db.close();
        }
    }


}
