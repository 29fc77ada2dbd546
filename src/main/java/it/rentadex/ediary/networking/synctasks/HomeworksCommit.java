/*
 * Uploads local homework changes to the server and records the server's answer in the database.
 * buildRequest gathers homeworks that were never uploaded and homeworks that are out of sync,
 * sends both lists as Gson JSON, and skips the task when both are empty. executeOnResponse stores
 * the server IDs given to newly uploaded homeworks and marks the reported ones as committed.
 * buildRequest closes the shared Database when it skips or the post fails; otherwise it is closed
 * at the end of executeOnResponse.
 */
package it.rentadex.ediary.networking.synctasks;

import com.google.gson.Gson;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworksCommit extends SyncTask {

    public HomeworksCommit(ApiService apiService, SyncTaskOptions options) {
        super(apiService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.COMMIT_HOMEWORKS;
    }

    @Override
    public void perform() {
        new CommitHomeworks(this).execute();
    }

    private class CommitHomeworks extends ApiBackgroundWorker {

        /**
         * Created when the worker is built, with the outer task's service as context.
         */
        private Database mDatabase = new Database(getApiService());

        protected CommitHomeworks(SyncTask syncTask) {
            super(syncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                List<Homework> unsynced = HomeworksDatabaseHelper.getUnsyncedHomeworks(mDatabase);
                List<Homework> outOfSync = HomeworksDatabaseHelper.getOutOfSyncHomeworks(mDatabase);
                Gson gson = new Gson();
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("u", gson.toJson(unsynced));
                postParams.put("o", gson.toJson(outOfSync));
                // With nothing to send, the skip flag is set and null is returned without posting,
                // even though both lists were already serialized.
                if(unsynced.isEmpty() && outOfSync.isEmpty()) {
                    mDatabase.close();
                    setSkipTask(true);
                    return null;
                } else {
                    return serverPost("homeworksCommit.php", postParams);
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
                for (int i = 0; i < uploaded.length(); i++) {
                    JSONObject elm = uploaded.getJSONObject(i);
                    // Each u element pairs a local ID l with the server ID s assigned to it.
                    HomeworksDatabaseHelper.onHomeworkSync(elm.getLong("l"), elm.getLong("s"), mDatabase);
                }
                //c = committed
                JSONArray committed = response.getJSONArray("c");
                for (int i = 0; i < committed.length(); i++) {
                    JSONObject elm = committed.getJSONObject(i);
                    // Each c element carries only the local ID l.
                    HomeworksDatabaseHelper.onHomeworkCommited(elm.getLong("l"), mDatabase);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDatabase.close();
        }
    }
}
