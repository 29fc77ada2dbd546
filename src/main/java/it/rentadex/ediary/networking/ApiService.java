package it.rentadex.ediary.networking;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import it.rentadex.ediary.R;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.synctasks.TokenRefresh;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;

import java.util.ArrayDeque;

/**
 * Started service holding a deque of SyncTasks that run one at a time. Each task reports back
 * through onTaskComplete, onTaskError or onUnauthorizedResponse, which decide whether the next
 * task starts.
 */
public class ApiService extends Service {
	public static final String SYNCEVENT_BROADCAST_INTENT = "apiservice_broadcast";
	public static final String SYNCEVENT_COMMENT_ADDED = "apiservice_comment_added";
	public static final String SYNCEVENT_COMMENT_EDITED = "apiservice_comment_edited";
	public static final String SYNCEVENT_SUBJECT_SYNCED = "apiservice_subject_synced";
	public static final String SYNCEVENT_HOUR_SYNCED = "apiservice_timeschedule_synced";
	public static final String SYNCEVENT_HOMEWORK_SYNCED = "apiservice_homework_synced";
	public static final String SYNCEVENT_GRADE_SYNCED = "apiservice_grade_synced";
	public static final String SYNCEVENT_TERM_SYNCED = "apiservice_term_synced";
	public static final String SYNCEVENT_HIDE_PROGRESS = "apiservice_hide_progress";
	public static final String SYNCEVENT_SHOW_ERROR_SNACKBAR = "apiservice_sync_error_snackbar";
	public static final String SYNCEVENT_SHOW_ERROR_DIALOG = "apiservice_sync_error_dialog";
	public static final String SYNCEVENT_SHOW_PROGRESS_SNACKBAR = "apiservice_broadcast_show_progress_snackbar";
	public static final String SYNCEVENT_SHOW_PROGRESS_DIALOG = "apiservice_broadcast_show_progress_dialog";
	public static final String SYNCEVENT_SESSION_EXPIRED = "apiservice_session_expired";
	public static final String SYNCEVENT_UPDATE_NEEDED = "apiservice_update_needed";
	public static final String SYNCEVENT_SYNC_COMPLETE = "apiservice_sync_complete";

	private static final String SYNCTASK_ARGS = "apiservice_synctaskargs";
	private static final String SYNCTASK_OPTIONS = "apiservice_synctaskoption";
	public static final String ADD_LAST = "apiservice_addlast";
	public static final String ADD_FIRST = "apiservice_addfirst";

	private ArrayDeque<SyncTask> mSyncTasks;
	private static final String LOG_TAG = "ApiService";

	/**
	 * mIsAnyTaskExecuting gates sync(); every completion path must clear it or the queue stalls.
	 * mUnauthorizedResponse makes onTaskError leave cleanup to onUnauthorizedResponse.
	 */
	private boolean mIsAnyTaskExecuting, mUpdateNeeded = false, mUnauthorizedResponse = false;

	public static Intent buildIntent (Context context, String queuePosition, int taskID, SyncTaskOptions options) {
		return buildIntent(context, queuePosition, taskID, options, null);
	}

	public static Intent buildIntent (Context context, String queuePosition, int taskID, SyncTaskOptions options, Bundle args) {
		Intent i = new Intent(context, ApiService.class);
		// The queue position is the extra's key and the task ID its value; onStartCommand tells
		// ADD_LAST from ADD_FIRST by which key is present.
		i.putExtra(queuePosition, taskID);
		i.putExtra(SYNCTASK_OPTIONS, options);
		i.putExtra(SYNCTASK_ARGS, args);

		return i;
	}
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "ApiService created");
		mSyncTasks = new ArrayDeque<>();
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "ApiService destroyed");
		super.onDestroy();
	}

	/**
	 * No-op while a task is running or the queue is empty, so callers may invoke it freely.
	 */
	private void sync () {
		if (! mIsAnyTaskExecuting && ! mSyncTasks.isEmpty()) {
			SyncTask st = mSyncTasks.pop();
			Log.d(LOG_TAG, "Starting task ID: " + st.getTaskId());

			// Progress is broadcast before run() so the UI shows it before the task starts.
			if (st.getOptions().isShowProgress()){
				Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
				if (st.getOptions().useDialogs()){
					i.putExtra(SYNCEVENT_SHOW_PROGRESS_DIALOG, true);
				} else {
					i.putExtra(SYNCEVENT_SHOW_PROGRESS_SNACKBAR, true);
				}
				sendBroadcast(i);
			}

			st.run();

			// Flag tasks as running so we don't start them again
			mIsAnyTaskExecuting = true;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SyncTaskOptions options = null;

		//BUNDLE OPTIONS is nullable. In that case, we pass a null value to the task
		if (intent.hasExtra(SYNCTASK_OPTIONS) && intent.getExtras().get(SYNCTASK_OPTIONS) != null){
			options = (SyncTaskOptions) intent.getExtras().get(SYNCTASK_OPTIONS);
		}

		Bundle args = null;
		if (intent.hasExtra(SYNCTASK_ARGS) && intent.getExtras().get(SYNCTASK_ARGS) != null){
			args = (Bundle) intent.getExtras().get(SYNCTASK_ARGS);
		}

		// ADD LAST TASK: adds it at the bottom of tasks list.
		if (intent.hasExtra(ADD_LAST)) {
			mSyncTasks.addLast(SyncTask.buildTask(intent.getIntExtra(ADD_LAST, -1), this, options, args));
		// ADD FIRST TASK: adds it at the top of tasks list.
		} else if (intent.hasExtra(ADD_FIRST)) {
			mSyncTasks.addFirst(SyncTask.buildTask(intent.getIntExtra(ADD_FIRST, -1), this, options, args));
		} else {
			throw new UnsupportedOperationException("Unhandled intent for ApiService start command");
		}

		sync();
		// Not sticky: if the process is killed, the service is not restarted and queued tasks are
		// lost.
		return Service.START_NOT_STICKY;
	}

	/**
	 * When an instance of a SyncTask is complete, invoked by the task itself
	 * @param syncTask Instance of SyncTask that invoked this method
	 */
	public void onTaskComplete(SyncTask syncTask, @Nullable Bundle args) {
		Log.d(LOG_TAG, "Task " + syncTask.getTaskId() + " complete");
		mIsAnyTaskExecuting = false;

		hideProgress(syncTask);

		// Display success message ONLY if it is the last task in the queue
		if (mSyncTasks.isEmpty() && syncTask.getOptions().showSuccess()) {
			Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
			i.putExtra(SYNCEVENT_SYNC_COMPLETE, args);
			sendBroadcast(i);
		} else {
			sync();
		}
	
	}

	/**
	 * When an instance of a SyncTask throws an error, invoked by the task itself
	 * @param syncTask Instance of SyncTask that invoked this method
	 */
	public void onTaskError(SyncTask syncTask) {
		Log.d(LOG_TAG, "OnTaskError fired");

		hideProgress(syncTask);
		// An unauthorized response is handled by onUnauthorizedResponse, so return before the
		// error UI and before the queue is cleared; the flag is reset here, once it is read.
		if (mUnauthorizedResponse) {
			mUnauthorizedResponse = false;
			return;
		}

		if (syncTask.getOptions().showError()) {
			Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
			if (syncTask.getOptions().useDialogs()) {
				i.putExtra(SYNCEVENT_SHOW_ERROR_DIALOG, true);
			} else {
				i.putExtra(SYNCEVENT_SHOW_ERROR_SNACKBAR, true);
			}

			sendBroadcast(i);
		}

		// Any other error drops every remaining task and marks sync-ASAP so a later run can retry.
		PreferencesManager.putBool(PreferenceKey.STATUS_SYNC_ASAP.getKey(), true, this);
		mSyncTasks.clear();
		mIsAnyTaskExecuting = false;
		mUpdateNeeded = false;
	}

	public void onUnauthorizedResponse(SyncTask caller){
		mIsAnyTaskExecuting = false;

		if (ClientStatus.isOauth2TokenExpired(this)){
			Log.d(LOG_TAG, "Oauth2Token is expired. Refreshing...");

			// Retry the task, after the TokenRefresh task put in front of it below
			mSyncTasks.addFirst(caller);

			//Refresh OAuth2 token
			SyncTaskOptions options = new SyncTaskOptions(false, true, true, false);
			mSyncTasks.addFirst(new TokenRefresh(this, options));

			sync();
		} else {
			//More than expired token
			PreferencesManager prefsManager = new PreferencesManager(this);

			//Unregister for messages
			CloudMessagingService.unregisterForMessages(
				prefsManager.getString(PreferenceKey.CLASS_TOKEN.getKey()),
				prefsManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey())
			);

			//Clean preferences
			prefsManager.clearAllPreferences();

			//Flag session as expired
			prefsManager.putBool(PreferenceKey.STATUS_SESSION_EXPIRED.getKey(), true);

			//Reset database too
			new Database(this).reset();

			//Alert listeners through a broadcast
			Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
			i.putExtra(SYNCEVENT_SESSION_EXPIRED, true);
			sendBroadcast(i);
		}
	}

	public void setIsUnauthorizedResponse(){
		mUnauthorizedResponse = true;
	}

	private void hideProgress (SyncTask syncTask){
		// Only tasks that showed progress send a hide event.
		if (syncTask.getOptions().isShowProgress()){
			// We don't care about options because there is only one progress sign
			Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
			i.putExtra(SYNCEVENT_HIDE_PROGRESS, true);
			sendBroadcast(i);
		}
	}

	public void updateNeeded(SyncTask caller){
		mUpdateNeeded = true;

		if (caller.getOptions().showError()) {
			Intent i = new Intent(SYNCEVENT_BROADCAST_INTENT);
			i.putExtra(SYNCEVENT_UPDATE_NEEDED, true);
			sendBroadcast(i);
		}
	}

	public void wrongDeviceTime(SyncTask caller){
		issueWrongDeviceTimeNotification();
	}

	private void issueWrongDeviceTimeNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_notific)
				.setContentTitle(getResources().getString(R.string.data_ora_errati))
				.setContentText(getResources().getString(R.string.data_ora_errati_desc));

		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Wait 500 ms, then vibrate for 500 ms.
		mBuilder.setVibrate(new long[]{500, 500});

		Intent resultIntent = new Intent("android.settings.DATE_SETTINGS");

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
		// warnings.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A fixed ID makes a repeated warning replace the previous notification instead of
		// stacking.
		mNotificationManager.notify(676, mBuilder.build());
	}
}
