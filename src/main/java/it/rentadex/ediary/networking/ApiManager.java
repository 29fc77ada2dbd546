/*
 * Static helpers that queue sync tasks by starting ApiService with an intent. The intent carries
 * the task id under a front-or-back position key, plus options and optional args. It also holds
 * connection constants, builds the API address once at class load, and reads the offline-mode
 * preference.
 */
package it.rentadex.ediary.networking;

import android.content.Context;
import android.os.Bundle;

import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

public class ApiManager {
    public static final String API_PATH = serverUrl("https://api.schoolplanner.example/api1/");
    public static final int SERVER_CONNECTION_TIMEOUT = 60000;
    public static final String API_CLIENTID = "YOUR_CLIENT_ID";
    public static final String API_CLIENTSECRET = "YOUR_CLIENT_SECRET";

    /**
     * Returns the given server address with its scheme and host (and port) replaced by the JVM
     * system property "ediary.server" (e.g. http://127.0.0.1:8080) when that is set, so the app can
     * be pointed at another server. Unset, the address is returned as given.
     */
    public static String serverUrl (String url) {
        String server = System.getProperty("ediary.server");
        if (server == null || server.isEmpty())
            return url;
        // Finds the first slash after the scheme's "://", which starts the path. An address ending
        // in /api1/ keeps /api1/ after the property value, once trailing slashes are stripped from
        // that value. With no such slash the property value alone is returned.
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }


    /**
     * ApiService puts front-queued tasks ahead of every task still waiting, but it does not
     * interrupt the one already running.
     */
    public static void addFirst (Context context, int taskId, SyncTaskOptions options){
        context.startService(ApiService.buildIntent(context, ApiService.ADD_FIRST, taskId, options));
    }

    public static void addFirst (Context context, int taskId, SyncTaskOptions options, Bundle args){
        context.startService(ApiService.buildIntent(context, ApiService.ADD_FIRST, taskId, options, args));
    }

    public static void addLast (Context context, int taskId, SyncTaskOptions options){
        context.startService(ApiService.buildIntent(context, ApiService.ADD_LAST, taskId, options));
    }

    public static void addLast (Context context, int taskId, SyncTaskOptions options, Bundle args){
        context.startService(ApiService.buildIntent(context, ApiService.ADD_LAST, taskId, options, args));
    }

    /**
     * A missing offline-mode preference counts as false, so sync is enabled by default.
     */
    public static boolean isSyncEnabled (Context context) {
        return ! PreferencesManager.getBoolean(PreferenceKey.PREF_OFFLINE_MODE.getKey(), context, false);
    }

    /**
     * Subjects are committed ahead of anything already queued. The other three commits follow at
     * the tail in the order written.
     */
    public static void commitAll (Context context) {
        // Add at the first position
        ApiManager.addFirst(context, SyncTask.COMMIT_SUBJECTS, new SyncTaskOptions(false, false, false, false));
        // Add at the last position
        ApiManager.addLast(context, SyncTask.COMMIT_TIMESCHEDULE, new SyncTaskOptions(false, false, false, false));
        ApiManager.addLast(context, SyncTask.COMMIT_HOMEWORKS, new SyncTaskOptions(false, false, false, false));
        ApiManager.addLast(context, SyncTask.COMMIT_GRADES, new SyncTaskOptions(false, false, false, false));
    }

    public static void fullSync (Context context, SyncTaskOptions options) {
        SyncTaskOptions stoptions = new SyncTaskOptions(false, true, false, false);

        // ADDFIRST - >
        ApiManager.addFirst(context, SyncTask.COMMIT_SUBJECTS, stoptions);


        // <- ADDLAST
        ApiManager.addLast(context, SyncTask.DOWNLOAD_SUBJECTS, stoptions);
        ApiManager.addLast(context, SyncTask.COMMIT_TIMESCHEDULE, stoptions);
        ApiManager.addLast(context, SyncTask.DOWNLOAD_TIMESCHEDULE, stoptions);
        ApiManager.addLast(context, SyncTask.COMMIT_HOMEWORKS, stoptions);
        ApiManager.addLast(context, SyncTask.DOWNLOAD_HOMEWORKS, stoptions);
        ApiManager.addLast(context, SyncTask.COMMIT_GRADES, stoptions);

        // The last tasks use the caller's options
        ApiManager.addLast(context, SyncTask.DOWNLOAD_GRADES, options);
        ApiManager.addLast(context, SyncTask.CLASS_ACTIVITIES, options);
    }

}
