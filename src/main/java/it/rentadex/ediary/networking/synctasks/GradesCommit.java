/*
 * Uploads local term and grade changes to the server and records the server's acknowledgement
 * locally. buildRequest reads four lists from the database: unsynced terms, out-of-sync terms,
 * unsynced grades and out-of-sync grades. It posts them as JSON under the keys ut, ot, ug and og.
 * When all four lists are empty, nothing is sent and the run is marked skipped. executeOnResponse
 * walks the reply arrays under the same keys, passing them to the GradesDatabaseHelper callbacks.
 * One Database instance is opened with the worker and shared by both steps.
 */
package it.rentadex.ediary.networking.synctasks;

import com.google.gson.Gson;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Term;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradesCommit extends SyncTask {
    public GradesCommit(ApiService mService, SyncTaskOptions options) {
        super(mService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.COMMIT_GRADES;
    }

    @Override
    public void perform() {
        new CommitGrades(this).execute();
    }

    private class CommitGrades extends ApiBackgroundWorker {
        /**
         * Opened in the constructor and closed in buildRequest when the run is skipped or the post
         * throws. Otherwise it is closed at the end of executeOnResponse.
         */
        private Database mDatabase;

        protected CommitGrades(SyncTask mSyncTask) {
            super(mSyncTask);
            mDatabase = new Database(GradesCommit.this.getApiService());
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                List<Term> unsyncedTerms = GradesDatabaseHelper.getUnsyncedTerms(mDatabase);
                List<Term> outOfSyncTerms = GradesDatabaseHelper.getOutOfSyncTerms(mDatabase);
                List<Grade> unsyncedGrades = GradesDatabaseHelper.getUnsyncedGrades(mDatabase);
                List<Grade> outOfSyncGrades = GradesDatabaseHelper.getOutOfSyncGrades(mDatabase);
                Gson gson = new Gson();

                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("ut" , gson.toJson(unsyncedTerms));
                postParams.put("ot" , gson.toJson(outOfSyncTerms));
                postParams.put("ug" , gson.toJson(unsyncedGrades));
                postParams.put("og" , gson.toJson(outOfSyncGrades));

                // The post is sent if at least one list has an entry. For example, one unsynced
                // grade with the other three lists empty still sends all four keys, three of them
                // as empty JSON arrays.
                if(!unsyncedTerms.isEmpty() || !outOfSyncTerms.isEmpty() || !unsyncedGrades.isEmpty() || !outOfSyncGrades.isEmpty()) {
                    return GradesCommit.this.serverPost("gradesCommit.php", postParams);
                } else {
                    mDatabase.close();
                    setSkipTask(true);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mDatabase.close();
            }

            // Reached on skip or IOException, so no response is handled for this run.
            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                JSONArray uTerms = response.getJSONArray("ut");
                for (int i = 0; i < uTerms.length(); i++) {
                    JSONObject uTerm = uTerms.getJSONObject(i);
                    // Unsynced entries carry two values, l and s, which are passed in that order
                    // to onTermSync.
                    GradesDatabaseHelper.onTermSync(uTerm.getLong("l"), uTerm.getLong("s"), mDatabase);
                }

                JSONArray oTerms = response.getJSONArray("ot");
                for (int i = 0; i < oTerms.length(); i++) {
                    JSONObject oTerm = oTerms.getJSONObject(i);
                    // Out-of-sync entries carry only l, which onTermCommit takes alone.
                    GradesDatabaseHelper.onTermCommit(oTerm.getLong("l"), mDatabase);
                }

                JSONArray uGrades = response.getJSONArray("ug");
                for (int i = 0; i < uGrades.length(); i++) {
                    JSONObject uGrade = uGrades.getJSONObject(i);
                    GradesDatabaseHelper.onGradeSync(uGrade.getLong("l"), uGrade.getLong("s"), mDatabase);
                }

                JSONArray oGrades = response.getJSONArray("og");
                for (int i = 0; i < oGrades.length(); i++) {
                    JSONObject oGrade = oGrades.getJSONObject(i);
                    GradesDatabaseHelper.onGradeCommit(oGrade.getLong("l"), mDatabase);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The database is closed even after a JSONException, because the catch falls through.
            // Entries after the failing one are then left unapplied.
            mDatabase.close();
        }
    }
}
