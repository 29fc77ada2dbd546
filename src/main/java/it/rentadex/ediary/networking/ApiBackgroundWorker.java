/*
 * Runs a sync task's request off the main thread: subclasses build and send it in buildRequest,
 * and its JSON result returns to onPostExecute on the main thread. A null or invalid response
 * reports a task error to the service. Otherwise executeOnResponse runs and the service is told
 * the task completed.
 */
package it.rentadex.ediary.networking;

import android.os.AsyncTask;

import org.json.JSONObject;

public abstract class ApiBackgroundWorker extends AsyncTask<Void, Void, JSONObject> {

    protected SyncTask mSyncTask;
    private boolean mSkipTask = false;

    protected ApiBackgroundWorker (SyncTask syncTask) {
        mSyncTask = syncTask;
    }

    abstract protected JSONObject buildRequest ();

    @Override
    protected JSONObject doInBackground(Void... params) {
            // We work in background!
            return buildRequest();
    }

    abstract protected void executeOnResponse (JSONObject jsonResponse);

    @Override
    protected void onPostExecute(JSONObject jsonResponse) {
        // With skipping on, validation and executeOnResponse are bypassed and the task is reported
        // complete even if the response is null.
        if (! mSkipTask) {
            if (jsonResponse != null && mSyncTask.validateServerResponse(jsonResponse)) {
                executeOnResponse(jsonResponse);
            } else {
                mSyncTask.getApiService().onTaskError (mSyncTask);
                return;
            }
        }

        mSyncTask.getApiService().onTaskComplete (mSyncTask, mSyncTask.bundleFromResponse(jsonResponse));
    }

    protected void setSkipTask (boolean enabled){
        mSkipTask = enabled;
    }

}
