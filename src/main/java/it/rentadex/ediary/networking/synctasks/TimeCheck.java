/*
 * Asks the server's timeCheck.php endpoint through a ServerTimeCheck worker that perform starts.
 * The request has no parameters. The response handler leaves the local state as it was, so the
 * task only drives the worker's own request cycle.
 */
package it.rentadex.ediary.networking.synctasks;

import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class TimeCheck extends SyncTask {
    public TimeCheck(ApiService apiService, SyncTaskOptions syncTaskOptions) {
        super(apiService, syncTaskOptions);
    }

    @Override
    public int getTaskId() {
        return SyncTask.TIME_CHECK;
    }

    @Override
    protected void perform() {
        // A fresh worker is created for each run.
        final ServerTimeCheck req = new ServerTimeCheck(this);
        req.execute();
    }

    private class ServerTimeCheck extends ApiBackgroundWorker {

        protected ServerTimeCheck(SyncTask syncTask) {
            super(syncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject response = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                // The parameter map is deliberately empty, and serverPost is still given a map.
                response = TimeCheck.this.serverPost("timeCheck.php", postParams);
            } catch (IOException e){
                // On an IOException the worker receives null as the response.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {

        }
    }
}
