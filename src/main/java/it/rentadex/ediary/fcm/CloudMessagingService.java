/*
 * Turns Firebase Cloud Messaging data messages into sync tasks queued through ApiManager, and
 * subscribes or unsubscribes the device from a class topic and a user topic. onMessageReceived
 * takes the "event" value from the payload and passes it to handleEvent. handleEvent queues
 * nothing unless ClientStatus reports a class. Topic names are a fixed prefix plus the class token
 * or the OAuth2 token.
 */
package it.rentadex.ediary.fcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.networking.synctasks.HomeworkCommentsDownload;
import it.rentadex.ediary.statics.ClientStatus;

/**
 * Service used to receive FCM messages about data updates from the server.
 */

public class CloudMessagingService extends FirebaseMessagingService{

    private static final String TAG = "CloudMessagingService";

    //FCM MESSAGES
    private static String SUBJECT_UPDATE = "subject_update";
    private static String TIMESCHEDULE_UPDATE = "timeschedule_update";
    private static String HOMEWORKS_UPDATE = "homeworks_update";
    private static String GRADES_UPDATE = "grades_update";
    /**
     * Matched with contains rather than equals, since this event also carries a homework server ID
     * after a dash.
     */
    private static String HOMEWORK_COMMENT_UPDATE = "homework_comment_update";
    private static String CLASS_EDITED = "class_edited";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received new FCM message");
        // Messages without an "event" entry in their data map are only logged.
        if(remoteMessage.getData().containsKey("event")){
            String event = remoteMessage.getData().get("event");
            Log.d(TAG, "Received FCM message. Event:" + event);
            handleEvent(event);
        }
    }

    /**
     * Handle FCM events
     * @param event the event String
     */
    private void handleEvent(String event){
        // One options object is shared by both tasks queued in a branch; the comment download
        // builds its own.
        SyncTaskOptions options = new SyncTaskOptions();

        // Without a class nothing is queued, and an event that matches no branch is dropped too.
        if(ClientStatus.hasClass(this)){
            if(SUBJECT_UPDATE.equals(event)){

                // Each data update queues the commit of that type through addFirst and its
                // download through addLast.
                ApiManager.addFirst(this, SyncTask.COMMIT_SUBJECTS, options);
                ApiManager.addLast(this, SyncTask.DOWNLOAD_SUBJECTS, options);

            }else if(TIMESCHEDULE_UPDATE.equals(event)){

                ApiManager.addFirst(this, SyncTask.COMMIT_TIMESCHEDULE, options);
                ApiManager.addLast(this, SyncTask.DOWNLOAD_TIMESCHEDULE, options);

            }else if(HOMEWORKS_UPDATE.equals(event)){

                ApiManager.addFirst(this, SyncTask.COMMIT_HOMEWORKS, options);
                ApiManager.addLast(this, SyncTask.DOWNLOAD_HOMEWORKS, options);

            }else if(GRADES_UPDATE.equals(event)){

                ApiManager.addFirst(this, SyncTask.COMMIT_GRADES, options);
                ApiManager.addLast(this, SyncTask.DOWNLOAD_GRADES, options);

            }else if(event.contains(HOMEWORK_COMMENT_UPDATE)){

                //we need to get the parameter
                Long homeworkServerID = Long.parseLong(event.split("-")[1]);
                // The ID is the text between the first and second dash, so
                // "homework_comment_update-42" gives 42; an exception is thrown if there is no
                // dash or that part is not a number.
                Bundle args = new Bundle();
                args.putLong(HomeworkCommentsDownload.HOMEWORK_SERVER_ID, homeworkServerID);
                ApiManager.addFirst(this, SyncTask.HOMEWORK_COMMENTS_DOWNLOAD, new SyncTaskOptions(), args);

            }else if(CLASS_EDITED.equals(event)){

                ApiManager.addFirst(this, SyncTask.CLASS_ACTIVITIES, options);

            }
        }
    }

    /**
     * Subscribes the app to receive FCM messages for the current class and user.
     * @param ctx the application context.
     */
    public static void registerForMessages(Context ctx){
        // Reads the current tokens from ClientStatus, so both must already be stored.
        FirebaseMessaging.getInstance().subscribeToTopic("class-topic-ediary-fcm-" + ClientStatus.getClassToken(ctx));
        FirebaseMessaging.getInstance().subscribeToTopic("user-topic-ediary-fcm-" + ClientStatus.getOauth2Token(ctx));
    }

    /**
     * Unsubscribes the app from the FCM messages for the given class and user.
     * @param classToken old class token
     * @param userOauthToken old user oauth token
     */
    public static void unregisterForMessages(String classToken, String userOauthToken){
        // Builds the same topic names as registerForMessages, so the tokens passed must be the
        // ones used when subscribing.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("class-topic-ediary-fcm-" + classToken);
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user-topic-ediary-fcm-" + userOauthToken);
    }
}
