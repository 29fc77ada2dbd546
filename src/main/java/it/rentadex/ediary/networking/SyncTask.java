/*
 * Defines the base for server sync tasks: each subclass supplies a task ID and a perform() body,
 * and the static TASKS_CLASSES map lets buildTask create a task by reflection from just that ID,
 * options and optional args. run() is the entry point. When no OAuth2 token is stored it requeues
 * the task at the head of the ApiManager queue and runs a token fetch first; otherwise it calls
 * perform(). Subclasses reach the server through serverPost, which adds the bearer token and the
 * common post fields. They then check the reply with validateServerResponse and turn it into a
 * result Bundle with bundleFromResponse.
 */
package it.rentadex.ediary.networking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.collect.ImmutableMap;

import it.rentadex.ediary.networking.synctasks.ClassActivities;
import it.rentadex.ediary.networking.synctasks.ClassEdit;
import it.rentadex.ediary.networking.synctasks.ClassInfo;
import it.rentadex.ediary.networking.synctasks.ClassJoin;
import it.rentadex.ediary.networking.synctasks.ClassLeave;
import it.rentadex.ediary.networking.synctasks.ClassRegistration;
import it.rentadex.ediary.networking.synctasks.FacebookLogin;
import it.rentadex.ediary.networking.synctasks.GetOauthToken;
import it.rentadex.ediary.networking.synctasks.GradesCommit;
import it.rentadex.ediary.networking.synctasks.GradesDownload;
import it.rentadex.ediary.networking.synctasks.HomeworkCommentEdit;
import it.rentadex.ediary.networking.synctasks.HomeworkCommentPost;
import it.rentadex.ediary.networking.synctasks.HomeworkCommentsDownload;
import it.rentadex.ediary.networking.synctasks.HomeworksCommit;
import it.rentadex.ediary.networking.synctasks.HomeworksDownload;
import it.rentadex.ediary.networking.synctasks.SubjectsCommit;
import it.rentadex.ediary.networking.synctasks.SubjectsDownload;
import it.rentadex.ediary.networking.synctasks.TimeCheck;
import it.rentadex.ediary.networking.synctasks.TimeScheduleCommit;
import it.rentadex.ediary.networking.synctasks.TimeScheduleDownload;
import it.rentadex.ediary.networking.synctasks.TokenRefresh;
import it.rentadex.ediary.networking.synctasks.UserLogin;
import it.rentadex.ediary.networking.synctasks.UserRegistration;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncTask {
    /*
     * TASKS ID SHOULD MATCH THEIR
     * RELATIVE
     * TASK CLASS REGISTERED
     * WITHIN TASKS_CLASSES
    */

    private static final String LOG_TAG = "SyncTask";

    /**
     * The service that owns this task; it doubles as the Context for token lookups and package
     * info, and receives the unauthorized, update-needed and wrong-device-time callbacks.
     */
    private ApiService mApiService;
    private SyncTaskOptions mOptions;
    /**
     * Optional task arguments; null when the two-argument constructor was used, and passed
     * unchanged to ApiManager when run() requeues the task.
     */
    private Bundle mArgs;

    public SyncTask(ApiService apiService, SyncTaskOptions options){
        this(apiService, options, null);
    }

    public SyncTask(ApiService apiService, SyncTaskOptions options, Bundle args){
        this.mApiService = apiService;
        this.mOptions = options;

        this.mArgs = args;
    }

    //--------------------------------------------------------------------------------
    // SELF CLASS METHODS

    public final ApiService getApiService(){
        return this.mApiService;
    }
    /**
     * ApiService is itself a Context, so the same object is returned under its wider type.
     */
    public final Context getContext(){
        return this.mApiService;
    }
    public final SyncTaskOptions getOptions(){
        return this.mOptions;
    }
    public final Bundle getArgs() {
        return this.mArgs;
    }

    // END OF SELF CLASS METHODS
    //--------------------------------------------------------------------------------
    // PUBLIC SYNCTASKS METHODS

    public final void run(){
        // The GET_OAUTH_TOKEN check stops the token task from queueing itself again and again.
        // Other tasks are put back at the head of the queue by ID, options and args, and the token
        // fetch runs first.
        if(!ClientStatus.hasOauth2Token(this.getContext()) &&
                this.getTaskId() != SyncTask.GET_OAUTH_TOKEN){
            ApiManager.addFirst(getContext(), this.getTaskId(), this.getOptions(), this.getArgs());
            // In constructor order these options are showSuccess false, showError true, useDialogs
            // true, showProgress true, so the token fetch shows progress and errors in dialogs but
            // no success message.
            new GetOauthToken(
                    this.getApiService(),
                    new SyncTaskOptions(false, true, true, true)).run();
        } else{
            this.perform();
        }
    }

    /**
     * Looks up the class for TASK_ID and calls its public (ApiService, SyncTaskOptions)
     * constructor. Any failure is logged and yields null, so callers must check the result. That
     * includes an ID missing from TASKS_CLASSES, where the lookup gives null and getConstructor
     * then throws, and a class without that public constructor.
     */
    public static final SyncTask buildTask(int TASK_ID,
                                           ApiService apiService,
                                           SyncTaskOptions taskOptions){
        SyncTask syncTask = null;
        try {
            Class syncClass = SyncTask.TASKS_CLASSES.get(TASK_ID);
            Constructor constructor = syncClass.getConstructor(
                    ApiService.class, SyncTaskOptions.class);
            syncTask = (SyncTask)constructor.newInstance(apiService, taskOptions);
        } catch(Exception e){
            Log.e(SyncTask.LOG_TAG, "Unable to build task", e);
        }
        return syncTask;
    }

    /**
     * Same as the three-argument form, but when args are given the class needs a public
     * (ApiService, SyncTaskOptions, Bundle) constructor. With null args it delegates to the
     * shorter form, so task classes that take no Bundle still build.
     */
    public static final SyncTask buildTask(int TASK_ID,
                                           ApiService apiService,
                                           SyncTaskOptions taskOptions,
                                           @Nullable Bundle taskArgs
                                           ){



        SyncTask syncTask = null;

        if(taskArgs == null){
            syncTask = SyncTask.buildTask(TASK_ID, apiService, taskOptions);
        } else{
            try {
                Class syncClass = SyncTask.TASKS_CLASSES.get(TASK_ID);
                Constructor constructor = syncClass.getConstructor(
                        ApiService.class, SyncTaskOptions.class, Bundle.class);
                syncTask = (SyncTask)constructor.newInstance(apiService, taskOptions, taskArgs);
            } catch(Exception e){
                Log.e(SyncTask.LOG_TAG, "Unable to build task", e);
            }
        }
        return syncTask;
    }

    // END OF PUBLIC SYNCTASKS METHODS
    //--------------------------------------------------------------------------------
    // INTERNAL SYNCTASKS METHODS

    protected final JSONObject serverPost(String api, HashMap<String, String> postDataParams)
            throws IOException{

        // Posts the form-encoded params to ApiManager.API_PATH + api and parses the body as JSON.
        // On HTTP 200 it returns the parsed object. On 401 it flags the service, hands this task
        // to onUnauthorizedResponse and returns null. For any other status the body stays empty,
        // parsing fails and null is returned as well. Connection and stream errors propagate as
        // IOException.
        JSONObject responseObj = null;

        String response = "";
        URL url = new URL(ApiManager.API_PATH + api);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(ApiManager.SERVER_CONNECTION_TIMEOUT);
        conn.setRequestMethod("POST");
        // The token is read from ClientStatus on each request rather than kept in the task.
        conn.setRequestProperty("Authorization", "Bearer " +
                        ClientStatus.getOauth2Token(this.mApiService));
        conn.setUseCaches(false);

        conn.setDoInput(true);
        conn.setDoOutput(true);


        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        // With null params nothing is written, so the body carries neither clientVersionCode nor
        // deviceTime; an empty map would get both added by getPostDataString.
        if (postDataParams != null){
            writer.write(getPostDataString(postDataParams));
        }

        writer.flush();
        // Closing the writer completes the request body before getResponseCode sends the request
        // and waits for the reply.
        writer.close();

        int responseCode = conn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK){
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            String line;
            // Lines are joined without separators, which does not change the meaning of JSON,
            // since newlines there can only be whitespace between tokens.
            while ((line = br.readLine()) != null) {
                response += line;
            }

        } else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.i(SyncTask.LOG_TAG, api + ": HTTP_UNHAUTORIZED");
            // Both the flag and the callback are set before returning null, so the service learns
            // why this task got no response object.
            this.mApiService.setIsUnauthorizedResponse();
            this.mApiService.onUnauthorizedResponse(this);
            return responseObj;
        }

        conn.disconnect();

        try {
            responseObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseObj;

    }

    /*
     * Returns url escaped post data out of a HashMap.
     * The returned string also includes the common
     * informations sent as a post body to each HTTP
     * request.
     */
    protected final String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        // Null params start as an empty map, while non-null ones are changed in place. The two
        // common keys are added, overwriting any caller values with the same names, and null
        // values become empty strings.
        if(params == null){
            params = new HashMap<>();
        }
        try {
            // getPackageInfo runs before either put, so if the package is not found neither
            // clientVersionCode nor deviceTime is added. deviceTime is whole seconds, for example
            // 1500000000999 ms becomes "1500000000".
            params.put("clientVersionCode", Integer.toString(
                    this.mApiService.getPackageManager().getPackageInfo(
                            this.mApiService.getPackageName(), 0).versionCode));
            params.put("deviceTime", Long.toString(
                    Utilities.currentTimeMillisUtc()/1000));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Pairs are joined in HashMap iteration order, which is unspecified. Keys and values are
        // form-encoded, so {"q": "a b&c"} gives q=a+b%26c.
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            if(entry.getValue() == null){
                entry.setValue("");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    /*
     * Returns true if the server response carries
     * a success code and no error. Out of date
     * clients and wrong device times are signalled
     * to the ApiService.
     *
     * This method is to be used to wrap every server
     * response to be thrown at the user in order to
     * have the async messages thrown out by the method
     * properly displayed.
     */
    public final boolean validateServerResponse(JSONObject responseObj){
        // responseObj must be non-null, because has() is called on it; serverPost returns null on
        // 401 and on replies that fail to parse.
        boolean result = false;
        // At most one of update_needed and wrong_device_time is reported, update first, and the
        // report happens whatever the method returns.
        if(responseObj.has("update_needed")){
            this.mApiService.updateNeeded(this);
        } else if(responseObj.has("wrong_device_time")) {
            this.mApiService.wrongDeviceTime(this);
        }
        // Only key presence is checked. A reply with error but no error_description falls through
        // to the success test, and a reply with both error keys returns false even if success and
        // code are present.
        if(responseObj.has("error") &&
           responseObj.has("error_description")){
            try {
                Log.e(LOG_TAG, "Received an error from server. Description: " + responseObj.getString("error_description"));
            } catch(JSONException e){
                e.printStackTrace();
            }
        } else if(responseObj.has("success") && responseObj.has("code")){
            result = true;
        }
        return result;
    }

    /*
     * Method necessary to build a valid
     * Bundle out of a server response.
     * A null response yields a skipped task.
     */
    public Bundle bundleFromResponse(JSONObject response){
        // task and task_options are set first, so they remain if a missing or mistyped success,
        // code or description key throws, which leaves the later keys out.
        Bundle ret = new Bundle();
        try {
            ret.putInt("task", this.getTaskId());
            // getOptions() must be non-null here, or asBundle throws a NullPointerException that
            // this catch does not handle.
            ret.putBundle("task_options", this.getOptions().asBundle());
            if(response != null) {
                ret.putBoolean("success",
                        response.getBoolean("success"));
                ret.putInt("code",
                        response.getInt("code"));
                ret.putString("description",
                        response.getString("description"));
            } else{
                ret.putBoolean("success", true);
                ret.putInt("code", 999);
                ret.putString("description", "task skipped");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // END OF INTERNAL SYNCTASKS METHODS
    //--------------------------------------------------------------------------------
    // ABSTRACT METHODS THAT MUST BE OVERRIDDEN BY SUBCLASSES

    /*
     * Every subclass must use its own task ID here.
     * Task IDs can be arbitrary numbers, but they
     * MUST match the ID used for the new SyncTask
     * class in SyncTask.TASKS_CLASSES
     */
    public abstract int getTaskId();

    /*
     * Performs the task's work; called by run()
     * once an OAuth token is available.
     */
    protected abstract void perform();

    // END OF ABSTRACT METHODS THAT MUST BE OVERRIDDEN BY SUBCLASSES
    //--------------------------------------------------------------------------------
    // STATIC BINDING TASK ID TO TASKS CLASSES

    public static final int GET_OAUTH_TOKEN = 1;
    public static final int USER_LOGIN = 2;
    public static final int USER_REGISTRATION = 3;
    public static final int CLASS_REGISTRATION = 4;
    public static final int CLASS_INFO = 5;
    public static final int CLASS_JOIN = 6;
    public static final int COMMIT_SUBJECTS = 7;
    public static final int DOWNLOAD_SUBJECTS = 8;
    public static final int COMMIT_TIMESCHEDULE = 9;
    public static final int DOWNLOAD_TIMESCHEDULE = 10;
    public static final int COMMIT_HOMEWORKS = 11;
    public static final int DOWNLOAD_HOMEWORKS = 12;
    public static final int COMMIT_GRADES = 13;
    public static final int DOWNLOAD_GRADES = 14;
    public static final int CLASS_LEAVE = 15;
    public static final int CLASS_ACTIVITIES = 16;
    public static final int TIME_CHECK = 17;
    public static final int FACEBOOK_LOGIN = 18;
    public static final int HOMEWORK_COMMENTS_DOWNLOAD = 19;
    public static final int HOMEWORK_COMMENT_POST = 20;
    public static final int HOMEWORK_COMMENT_EDIT = 21;
    public static final int OAUTH_TOKEN_REFRESH = 22;
    public static final int CLASS_EDIT = 23;

    /**
     * Immutable and built once when the class loads; Guava's builder throws on a duplicate ID, so
     * two tasks cannot share one. To add a task, define an ID constant, put it here with its
     * class, and return the same ID from that class's getTaskId().
     */
    private static final Map<Integer, Class> TASKS_CLASSES = ImmutableMap.<Integer, Class>builder()
            .put(SyncTask.GET_OAUTH_TOKEN, GetOauthToken.class)
            .put(SyncTask.USER_LOGIN, UserLogin.class)
            .put(SyncTask.USER_REGISTRATION, UserRegistration.class)
            .put(SyncTask.CLASS_REGISTRATION, ClassRegistration.class)
            .put(SyncTask.CLASS_INFO, ClassInfo.class)
            .put(SyncTask.CLASS_JOIN, ClassJoin.class)
            .put(SyncTask.COMMIT_SUBJECTS, SubjectsCommit.class)
            .put(SyncTask.DOWNLOAD_SUBJECTS, SubjectsDownload.class)
            .put(SyncTask.COMMIT_TIMESCHEDULE, TimeScheduleCommit.class)
            .put(SyncTask.DOWNLOAD_TIMESCHEDULE, TimeScheduleDownload.class)
            .put(SyncTask.COMMIT_HOMEWORKS, HomeworksCommit.class)
            .put(SyncTask.DOWNLOAD_HOMEWORKS, HomeworksDownload.class)
            .put(SyncTask.COMMIT_GRADES, GradesCommit.class)
            .put(SyncTask.DOWNLOAD_GRADES, GradesDownload.class)
            .put(SyncTask.CLASS_LEAVE, ClassLeave.class)
            .put(SyncTask.CLASS_ACTIVITIES, ClassActivities.class)
            .put(SyncTask.TIME_CHECK, TimeCheck.class)
            .put(SyncTask.FACEBOOK_LOGIN, FacebookLogin.class)
            .put(SyncTask.HOMEWORK_COMMENTS_DOWNLOAD, HomeworkCommentsDownload.class)
            .put(SyncTask.HOMEWORK_COMMENT_POST, HomeworkCommentPost.class)
            .put(SyncTask.HOMEWORK_COMMENT_EDIT, HomeworkCommentEdit.class)
            .put(SyncTask.OAUTH_TOKEN_REFRESH, TokenRefresh.class)
            .put(SyncTask.CLASS_EDIT, ClassEdit.class)
            .build();

    // END OF STATIC BINDING TASK ID TO TASKS CLASSES
    //--------------------------------------------------------------------------------

}
