/*
 * Uploads local subject changes to the server and stores the result. buildRequest sends subjects
 * that were never uploaded and out-of-sync subjects as Gson JSON in u and o, and skips the task
 * when both lists are empty. executeOnResponse saves the server IDs of newly uploaded subjects and
 * then marks the committed ones. buildRequest closes the Database when it skips or the post fails;
 * otherwise it is closed at the end of executeOnResponse.
 */
package it.rentadex.ediary.networking.synctasks;

import com.google.gson.Gson;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Subject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsCommit extends SyncTask {

    public SubjectsCommit(ApiService apiService, SyncTaskOptions options) {
        super(apiService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.COMMIT_SUBJECTS;
    }

    @Override
    public void perform() {
        new CommitSubjects(this).execute();
    }

    private class CommitSubjects extends ApiBackgroundWorker {

        /**
         * Opened when the worker is built, with the outer task's service as context.
         */
        private Database mDatabase = new Database(getApiService());

        protected CommitSubjects(SyncTask syncTask) {
            super(syncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                List<Subject> unsynced = SubjectsDatabaseHelper.getUnsyncedSubjects(mDatabase);
                List<Subject> outOfSync = SubjectsDatabaseHelper.getOutOfSyncSubjects(mDatabase);
                Gson gson = new Gson();

                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("u", gson.toJson(unsynced));
                postParams.put("o", gson.toJson(outOfSync));
                // With nothing to send, the skip flag is set and null is returned before any post.
                if(unsynced.isEmpty() && outOfSync.isEmpty()) {
                    mDatabase.close();
                    setSkipTask(true);
                    return null;
                } else {
                    return serverPost("subjectsCommit.php", postParams);
                }
            } catch (IOException e) {
                // On a network failure the database is closed and null is returned below.
                e.printStackTrace();
                mDatabase.close();
            }
            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                //u = uploaded
                JSONArray uploaded = response.getJSONArray("u");
                for(int i = 0; i < uploaded.length(); i++) {
                    JSONObject elm = uploaded.getJSONObject(i);
                    // l is the local subject ID and s the server ID now assigned to it.
                    SubjectsDatabaseHelper.onSubjectSync(elm.getLong("l"), elm.getLong("s"), mDatabase);
                }
                //c = committed
                JSONArray committed = response.getJSONArray("c");
                for(int i = 0; i < committed.length(); i++) {
                    JSONObject elm = committed.getJSONObject(i);
                    SubjectsDatabaseHelper.onSubjectCommit(elm.getLong("l"), mDatabase);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDatabase.close();
        }
    }
}
