/*
 * Posts a new comment on a homework and stores the server's copy locally. The task's args carry
 * HOMEWORK_ID and CONTENT, and the worker's constructor loads that homework. buildRequest posts
 * only when the homework has a non-zero server id. Otherwise it queues a full commit followed by a
 * retry of this same task. On a successful reply, executeOnResponse builds a HomeworkComment from
 * the returned "c" object, inserts it and broadcasts SYNCEVENT_COMMENT_ADDED with the new local
 * id.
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

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkCommentPost extends SyncTask {
    private static final String LOG_TAG = "HomeworkCommentPost";

    /**
     * These are the keys for the args Bundle. HOMEWORK_ID holds the local homework id.
     */
    public static final String HOMEWORK_ID = "homework_id";
    public static final String CONTENT = "comment_content";

    public HomeworkCommentPost(ApiService mService, SyncTaskOptions options, Bundle args) {
        super(mService, options, args);
    }

    @Override
    public int getTaskId() {
        return SyncTask.HOMEWORK_COMMENT_POST;
    }

    @Override
    protected void perform() {
        new CommentPost(this).execute();
    }

    private class CommentPost extends ApiBackgroundWorker {
        private Database mDatabase;
        private Homework mHomework;
        private String mContent;

        protected CommentPost(SyncTask mSyncTask) {
            super(mSyncTask);
            // Both keys are required. Otherwise the constructor throws inside perform and nothing
            // is sent.
            if(mSyncTask.getArgs() == null || !mSyncTask.getArgs().containsKey(HOMEWORK_ID) || !mSyncTask.getArgs().containsKey(CONTENT)) {
                throw new MissingFormatArgumentException("HomeworkCommentPost requires HOMEWORK_ID and CONTENT as args params");
            }
            mDatabase = new Database(mSyncTask.getContext());
            // The loaded homework may be null, and buildRequest checks for that before using it.
            mHomework = HomeworksDatabaseHelper.getHomework(mSyncTask.getArgs().getLong(HOMEWORK_ID), mDatabase);
            mContent = mSyncTask.getArgs().getString(CONTENT);
        }

        @Override
        protected JSONObject buildRequest() {
            // A server id of 0 is treated as a homework not yet known to the server, so it cannot
            // be commented on yet.
            if(mHomework != null && mHomework.getServerID() != 0) {
                try {
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("hi", Long.toString(mHomework.getServerID()));
                    postParams.put("c", mContent);
                    return HomeworkCommentPost.this.serverPost("commentPost.php", postParams);
                } catch (IOException e) {
                    e.printStackTrace();
                    mDatabase.close();
                }
            } else {
                Log.d(LOG_TAG, "Skipping comment post because homework is not synced. Forcing commit and retryiing...");
                // A full commit is queued first so the homework can obtain a server id. The retry
                // reuses this task's id, options and args. A homework not found locally never gets
                // one: the post is not retried and fails.
                if(mHomework != null) {
                    ApiManager.commitAll(HomeworkCommentPost.this.getContext());
                    // Re-queue this post so it runs after the commit
                    ApiManager.addLast(HomeworkCommentPost.this.getContext(), HomeworkCommentPost.this.getTaskId(),
                            HomeworkCommentPost.this.getOptions(), HomeworkCommentPost.this.getArgs());
                }
                // The database is closed here because this run will not reach executeOnResponse.
                mDatabase.close();
                // Marked skipped (unless the homework is missing, so that the run is an error) and
                // null is returned, so no response is handled for this run.
                setSkipTask(mHomework != null);
            }
            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                // The has check makes a reply without success count as a failure instead of
                // throwing.
                if(response.has("success") && response.getBoolean("success")) {
                    JSONObject comment = response.getJSONObject("c");
                    // The comment is linked by the homework's server id, and its times are
                    // converted from UTC Unix values.
                    HomeworkComment newComment = new HomeworkComment(null, comment.getLong("id"), mHomework.getServerID(),
                            comment.getString("content"), comment.getString("author"), Utilities.dateFromUtcUnix(comment.getLong("creation")),
                            Utilities.dateFromUtcUnix(comment.getLong("lastedit")), comment.getInt("deleted") == 1);
                    // The returned local id is the one sent in the broadcast.
                    long commentId = HomeworksDatabaseHelper.insertComment(newComment, mDatabase);

                    Intent broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                    broadcastIntent.putExtra(ApiService.SYNCEVENT_COMMENT_ADDED, commentId);
                    HomeworkCommentPost.this.getContext().sendBroadcast(broadcastIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The database is closed on every response path, including after a JSONException.
            mDatabase.close();
        }
    }
}
