/*
 * Sends an edit or deletion of an existing homework comment to the server and mirrors it locally
 * on success. The task's args must carry COMMENT_ID, CONTENT and DELETED. The worker's constructor
 * checks for these and loads the comment from the database. buildRequest posts the comment's
 * server id, the deleted flag and the new content. When the reply reports success,
 * executeOnResponse applies the content, the flag and the server time "t" to the local comment. It
 * then saves the comment and broadcasts SYNCEVENT_COMMENT_EDITED with the local comment id.
 */
package it.rentadex.ediary.networking.synctasks;

import android.content.Intent;
import android.os.Bundle;

import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.HomeworkComment;
import it.rentadex.ediary.statics.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.MissingFormatArgumentException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkCommentEdit extends SyncTask {
    private static final String LOG_TAG = "HomeworkCommentEdit";

    /**
     * These are the keys callers use to fill the args Bundle. COMMENT_ID holds the local comment
     * id.
     */
    public static final String COMMENT_ID = "comment_id";
    public static final String CONTENT = "comment_content";
    public static final String DELETED = "homework_deleted";

    public HomeworkCommentEdit(ApiService mService, SyncTaskOptions options, Bundle args) {
        super(mService, options, args);
    }

    @Override
    public int getTaskId() {
        return SyncTask.HOMEWORK_COMMENT_EDIT;
    }

    @Override
    protected void perform() {
        new CommentEdit(this).execute();
    }

    private class CommentEdit extends ApiBackgroundWorker {
        private Database mDatabase;
        private HomeworkComment mComment;
        private String mContent;
        private boolean mSetDeleted;

        protected CommentEdit(SyncTask mSyncTask) {
            super(mSyncTask);
            // All three keys must be present. Otherwise the constructor throws inside perform,
            // before execute, and no request is made.
            if(mSyncTask.getArgs() == null || !mSyncTask.getArgs().containsKey(COMMENT_ID) || !mSyncTask.getArgs().containsKey(CONTENT) || !mSyncTask.getArgs().containsKey(DELETED)) {
                throw new MissingFormatArgumentException("HomeworkCommentEdit requires COMMENT_ID and CONTENT and DELETED as args params");
            }
            // Opened here and closed either when the post throws or after the response is handled.
            mDatabase = new Database(mSyncTask.getContext());
            mComment = HomeworksDatabaseHelper.getComment(mSyncTask.getArgs().getLong(COMMENT_ID), mDatabase);
            mContent = mSyncTask.getArgs().getString(CONTENT);
            mSetDeleted = mSyncTask.getArgs().getBoolean(DELETED);
        }

        @Override
        protected JSONObject buildRequest() {
            try {
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("ci", Long.toString(mComment.getServerID()));
                // Sent as the text "true" or "false".
                postParams.put("d", Boolean.toString(mSetDeleted));
                postParams.put("c", mContent);
                return HomeworkCommentEdit.this.serverPost("commentEdit.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
                mDatabase.close();
            }
            return null;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            try {
                // A reply with success false leaves the local comment untouched and sends no
                // broadcast.
                if(response.getBoolean("success")) {
                    mComment.setContent(mContent);
                    mComment.setDeleted(mSetDeleted);
                    // The edit time comes from the server's "t" value, not from the device clock.
                    mComment.setLastEdit(Utilities.dateFromUtcUnix(response.getLong("t")));

                    HomeworksDatabaseHelper.editComment(mComment, mDatabase);
                    Intent broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                    broadcastIntent.putExtra(ApiService.SYNCEVENT_COMMENT_EDITED, mComment.getID());
                    HomeworkCommentEdit.this.getContext().sendBroadcast(broadcastIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The database is closed on every response path, including after a JSONException.
            mDatabase.close();
        }
    }
}
