/*
 * Fetches term and grade changes from the server and merges them into the local database.
 * buildRequest posts the stored server edit time as "t". executeOnResponse applies the "t" array
 * of terms, then the "g" array of grades. Each entry either updates the local row with the same
 * server id, when the server's lastedit is newer than its sync time, or inserts a new row unless
 * the server marks it deleted. Every applied change sends a SYNCEVENT broadcast carrying the local
 * id. Terms go first, so a grade's term lookup by server id can find a term inserted earlier in
 * the same response.
 */
package it.rentadex.ediary.networking.synctasks;

import android.content.Intent;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.Term;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads terms and grades changed on the server since the newest server edit time stored and
 * merges them into the local database.
 */
public class GradesDownload extends SyncTask {


    public GradesDownload(ApiService mService, SyncTaskOptions options) {
        super(mService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.DOWNLOAD_GRADES;
    }

    @Override
    public void perform() {
        new DownloadGrades(this).execute();
    }

    private class DownloadGrades extends ApiBackgroundWorker {

        /**
         * No database is held by this worker. One is opened only while the response is applied.
         */
        protected DownloadGrades(SyncTask mSyncTask) {
            super(mSyncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                HashMap<String, String> postParams = new HashMap<>();
                // The stored server edit time is in seconds, as written at the end of
                // executeOnResponse. It defaults to 0 when no download has been recorded.
                postParams.put("t" , Long.toString(PreferencesManager.getLong(PreferenceKey.SYNC_GRADES_DOWNLOAD.getKey(), mSyncTask.getApiService(), 0L)));

                return GradesDownload.this.serverPost("gradesDownload.php", postParams);
            } catch (IOException e) {
                // On IOException null is returned, and the stored edit time is left unchanged.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            // Closed once at the end, whether or not a JSONException cut the loops short.
            Database db = new Database(mSyncTask.getApiService());
            // If both arrays are empty this stays 0, so the stored edit time does not advance.
            long newestEdit = 0;

            try {
                JSONArray terms = response.getJSONArray("t");

                for (int i = 0; i < terms.length(); i++) {
                    JSONObject term = terms.getJSONObject(i);
                    Intent broadcastIntent = null;
                    // The maximum counts every entry, including ones that are skipped below
                    // because they are deleted or not newer.
                    newestEdit = Math.max(newestEdit, term.getLong("lastedit"));

                    Term localTerm = GradesDatabaseHelper.getTermByServerID(term.getLong("id"), db);
                    if(localTerm != null) {
                        // Both sides are compared as int. Equal times are not reapplied: a local
                        // sync time of 1200 against a lastedit of 1200 leaves the term as it is,
                        // while a lastedit of 1300 updates it.
                        if(localTerm.getSyncTime().intValue() < term.getInt("lastedit")) {
                            localTerm.setName(term.getString("termname"));
                            localTerm.setDeleted(term.getInt("deleted") == 1);

                            GradesDatabaseHelper.editTerm(localTerm, true, db, false);
                            broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                            // The broadcast carries the local term id, not the server id.
                            broadcastIntent.putExtra(ApiService.SYNCEVENT_TERM_SYNCED, localTerm.getID());
                        }
                    } else {
                        // A term that is new locally but already deleted on the server is never
                        // inserted, so the deleted flag passed below is always false here.
                        if(term.getInt("deleted") != 1) {
                            // archivedate arrives in seconds and is scaled to milliseconds. For
                            // example, 1,600,000,000 becomes 1,600,000,000,000 ms.
                            Term nterm = new Term(null, term.getLong("id"), term.getString("termname"),
                                    new Date(term.getLong("archivedate") * 1000),
                                    null, null, term.getInt("deleted") == 1);
                            long nid = GradesDatabaseHelper.insertTerm(nterm, true, db);
                            broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                            broadcastIntent.putExtra(ApiService.SYNCEVENT_TERM_SYNCED, nid);
                        }
                    }

                    // A broadcast is sent only for entries that changed the database.
                    if(broadcastIntent != null)
                        mSyncTask.getApiService().sendBroadcast(broadcastIntent);
                }

                JSONArray grades = response.getJSONArray("g");

                for (int i = 0; i < grades.length(); i++) {
                    JSONObject grade = grades.getJSONObject(i);
                    Intent broadcastIntent = null;
                    newestEdit = Math.max(newestEdit, grade.getLong("lastedit"));

                    Grade localGrade = GradesDatabaseHelper.getGradeByServerID(grade.getLong("id"), db);
                    if(localGrade != null) {
                        // The same int comparison as for terms decides whether an existing grade
                        // is overwritten.
                        if(localGrade.getSyncTime().intValue() < grade.getInt("lastedit")) {
                            // The subject is resolved through its server id. If no local subject
                            // has that id, the grade is updated in memory but never saved, and no
                            // broadcast is sent.
                            Subject gradeSubject = SubjectsDatabaseHelper.getSubjectByServerID(grade.getLong("subject_id"), db);
                            localGrade.setDate(new Date(grade.getLong("testdate") * 1000));
                            localGrade.setDeleted(grade.getInt("deleted") == 1);
                            localGrade.setGrade((float) grade.getDouble("grade"));
                            // The term may resolve to null when no local term has the server's
                            // term_id.
                            localGrade.setTerm(GradesDatabaseHelper.getTermByServerID(grade.getLong("term_id"), db));
                            localGrade.setSubject(gradeSubject);
                            localGrade.setType(grade.getInt("type"));

                            if(gradeSubject != null) {
                                GradesDatabaseHelper.editGrade(localGrade, true, db);
                                broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                                broadcastIntent.putExtra(ApiService.SYNCEVENT_GRADE_SYNCED, localGrade.getID());
                            }
                        }
                    } else {
                        // As with terms, grades that are already deleted on the server are never
                        // inserted.
                        if(grade.getInt("deleted") != 1) {
                            Subject gradeSubject = SubjectsDatabaseHelper.getSubjectByServerID(grade.getLong("subject_id"), db);
                            Term gradeTerm = GradesDatabaseHelper.getTermByServerID(grade.getLong("term_id"), db);
                            Grade ngrade = new Grade(null, grade.getLong("id"), gradeTerm, gradeSubject,
                                    new Date(grade.getLong("testdate") * 1000),
                                    new Date(grade.getLong("creationdate") * 1000),
                                    (float) grade.getDouble("grade"),
                                    grade.getInt("type"),
                                    grade.getInt("deleted") == 1,
                                    null, null, null);

                            if(gradeSubject != null) { // Null gradeTerm is accepted
                                long nid = GradesDatabaseHelper.insertGrade(ngrade, true, db);
                                broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                                broadcastIntent.putExtra(ApiService.SYNCEVENT_GRADE_SYNCED, nid);
                            }
                        }
                    }

                    if(broadcastIntent != null)
                        mSyncTask.getApiService().sendBroadcast(broadcastIntent);
                }

                // The newest server lastedit received is saved only after both arrays are applied,
                // as seconds. updateIfGreater keeps the stored value from moving backwards.
                PreferencesManager.updateIfGreater(PreferenceKey.SYNC_GRADES_DOWNLOAD.getKey(), newestEdit, mSyncTask.getApiService());
            } catch (JSONException e) {
                // A malformed entry stops all remaining entries, and the edit time is not saved.
                // The next download therefore asks again from the previously stored time.
                e.printStackTrace();
            }
            db.close();
        }
    }

}
