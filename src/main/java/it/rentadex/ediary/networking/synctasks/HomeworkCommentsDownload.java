/*
 * Downloads the comments of one homework from the server and merges them into the local database.
 * The constructor finds the homework from the task args, by local ID or by server ID, and opens a
 * Database that the request and response steps share and close. buildRequest posts the homework's
 * server ID and its last comment sync time. If the homework has no server ID yet, it commits
 * pending changes, queues this task again and skips. executeOnResponse inserts new comments,
 * updates known ones, broadcasts each change and moves the homework's last comment sync time
 * forward.
 */
package it.rentadex.ediary.networking.synctasks;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.HomeworkComment;
import it.rentadex.ediary.statics.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.MissingFormatArgumentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkCommentsDownload extends SyncTask {
    /**
     * Args key for the homework's local ID. It is checked before HOMEWORK_SERVER_ID, so when both
     * keys are present the local ID is used.
     */
    public final static String HOMEWORK_ID = "homework_id";
    public final static String HOMEWORK_SERVER_ID = "homework_server_id";
    private final static String LOG_TAG = "HomeworkCmmntsDownload";

    public HomeworkCommentsDownload(ApiService apiService, SyncTaskOptions options) {
        super(apiService, options);
    }

    public HomeworkCommentsDownload(ApiService apiService, SyncTaskOptions options, Bundle args) {
        super(apiService, options, args);
    }

    @Override
    public int getTaskId() {
        return SyncTask.HOMEWORK_COMMENTS_DOWNLOAD;
    }

    @Override
    protected void perform() {
        new CommentsDownload(this).execute();
    }

    private class CommentsDownload extends ApiBackgroundWorker {
        /**
         * Opened in the constructor. buildRequest closes it when it skips or the post fails;
         * otherwise it is closed at the end of executeOnResponse.
         */
        private Database mDatabase;
        /**
         * Null when no local row matches the given ID, a case that buildRequest checks for.
         */
        private Homework mHomework;

        protected CommentsDownload(SyncTask syncTask) {
            super(syncTask);
            mDatabase = new Database(syncTask.getContext());
            if(syncTask.getArgs() != null && syncTask.getArgs().containsKey(HOMEWORK_ID)) {
                mHomework = HomeworksDatabaseHelper.getHomework(syncTask.getArgs().getLong(HOMEWORK_ID),
                        mDatabase);
            } else if(syncTask.getArgs() != null && syncTask.getArgs().containsKey(HOMEWORK_SERVER_ID)) {
                mHomework = HomeworksDatabaseHelper.getHomeworkByServerID(syncTask.getArgs().getLong(HOMEWORK_SERVER_ID),
                        mDatabase);
            } else {
                // Also thrown when args are null, so this task cannot be built without one of the
                // two keys.
                throw new MissingFormatArgumentException("HomeworksCommentsDownload requires " +
                        "HOMEWORK_ID as args param");
            }
        }

        @Override
        protected JSONObject buildRequest() {
            // A server ID of 0 is treated as a homework that was never uploaded, so there are no
            // server comments to ask for.
            if(mHomework != null && mHomework.getServerID() != 0) {
                try {
                    HashMap<String, String> postParams = new HashMap<>();
                    // ls carries the stored last comment sync time and i the homework's server ID.
                    postParams.put("ls", Integer.toString(mHomework.getCommentsLastSync()));
                    postParams.put("i", Long.toString(mHomework.getServerID()));
                    return serverPost("commentsDownload.php", postParams);
                } catch (IOException e) {
                    // On a network failure the database is closed here and null is returned below.
                    e.printStackTrace();
                    mDatabase.close();
                }
            } else {
                Log.d(LOG_TAG, "Skipping comments download because homework is not synced. Forcing commit" +
                        " and retryiing...");
                // Pending local changes are committed first, and then this same task is queued
                // again with the same args behind them, so that on the retry the homework can have
                // a server ID. A homework not found locally never gets one, so it is not retried.
                if(mHomework != null) {
                    ApiManager.commitAll(getContext());
                    ApiManager.addLast(getContext(), getTaskId(), getOptions(), getArgs());
                }
                mDatabase.close();
                setSkipTask(true);
            }
            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                //c = comments
                JSONArray comments = response.getJSONArray("c");
                for (int i = 0; i < comments.length(); i++) {
                    JSONObject c = comments.getJSONObject(i);
                    Intent broadcastIntent = null;
                    HomeworkComment localComment = HomeworksDatabaseHelper.getCommentByServerID(c.getLong("id"),
                            mDatabase);
                    // There are three cases. An unknown live comment is inserted. A known comment
                    // is updated even when it is now deleted, so deletions reach the local copy.
                    // An unknown deleted comment is ignored and sends no broadcast.
                    if(localComment == null && c.getInt("deleted") == 0) { //Check deleted because
                        //don't save deleted comments
                        localComment = new HomeworkComment(null,
                                c.getLong("id"),
                                mHomework.getServerID(),
                                c.getString("content"),
                                c.getString("author"),
                                Utilities.dateFromUtcUnix(c.getLong("creation")),
                                Utilities.dateFromUtcUnix(c.getLong("lastedit")),
                                c.getInt("deleted") == 1);
                        // The new local row ID goes into the broadcast so listeners can find the
                        // inserted comment.
                        long newCommentId = HomeworksDatabaseHelper.insertComment(localComment, mDatabase);
                        broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                        broadcastIntent.putExtra(ApiService.SYNCEVENT_COMMENT_ADDED,
                                newCommentId);
                    } else if(localComment != null){ //Edit the comment
                        // Author and creation time keep their stored values; only the editable
                        // fields are taken from the server.
                        localComment.setLastEdit(Utilities.dateFromUtcUnix(c.getLong("lastedit")));
                        localComment.setContent(c.getString("content"));
                        localComment.setDeleted(c.getInt("deleted") == 1);
                        HomeworksDatabaseHelper.editComment(localComment, mDatabase);
                        broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                        broadcastIntent.putExtra(ApiService.SYNCEVENT_COMMENT_EDITED,
                                localComment.getID());
                    }
                    if(broadcastIntent != null) getContext().sendBroadcast(broadcastIntent);
                    // This runs for every element, ignored ones included, so the stored sync time
                    // ends as the lastedit of the array's last element.
                    HomeworksDatabaseHelper.updateHomeworksLastCommentSync(mHomework.getID(),
                            c.getInt("lastedit"), mDatabase);
                }
                // When no comments come back, the sync time moves to the current UTC time in
                // seconds (for example, 5,000 ms becomes 5), so the next request starts from this
                // moment.
                if(comments.length() == 0) {
                    HomeworksDatabaseHelper.updateHomeworksLastCommentSync(mHomework.getID(),
                            (int)(Utilities.currentTimeMillisUtc() / 1000), mDatabase);
                }
            } catch (JSONException e) {
                // A malformed element stops the loop. Comments handled before it stay saved, and
                // the database is still closed below.
                e.printStackTrace();
            }
            mDatabase.close();
        }
    }
}
