/*
 * Downloads homeworks changed on the server since the last download, merges them into the local
 * database and tells the user about new ones. buildRequest sends the newest lastedit seen so far,
 * kept in preferences, together with the sync interval. executeOnResponse updates local homeworks
 * older than the server copy, inserts unknown live ones, broadcasts each change and raises that
 * stored time. New homework IDs go into a preference set, which getHomeworksToNotify reads back
 * and issueNotification turns into one notification listing subjects and deadlines.
 */
package it.rentadex.ediary.networking.synctasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import it.rentadex.ediary.R;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.networking.ApiBackgroundWorker;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTask;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworksDownload extends SyncTask {

    public HomeworksDownload(ApiService apiService, SyncTaskOptions options) {
        super(apiService, options);
    }

    @Override
    public int getTaskId() {
        return SyncTask.DOWNLOAD_HOMEWORKS;
    }

    @Override
    public void perform() {
        new DownloadHomeworks(this).execute();
    }

    private class DownloadHomeworks extends ApiBackgroundWorker {

        protected DownloadHomeworks(SyncTask syncTask) {
            super(syncTask);
        }

        @Override
        protected JSONObject buildRequest() {
            JSONObject object = null;
            try {
                HashMap<String, String> postParams = new HashMap<>();
                // t defaults to 0 when no download has been recorded, so the first request starts
                // from time 0.
                postParams.put("t", Long.toString(PreferencesManager.getLong(PreferenceKey.SYNC_HOMEWORKS_DOWNLOAD.getKey(), mSyncTask.getApiService(), 0)));
                postParams.put("i", Integer.toString(ClientStatus.getHomeworksSyncInterval(getContext())));

                object = serverPost("homeworksDownload.php", postParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null when the post throws an IOException.
            return object;
        }

        @Override
        protected void executeOnResponse(JSONObject response) {
            Database db = new Database(mSyncTask.getApiService());
            try {
                //h = homeworks
                JSONArray homeworks = response.getJSONArray("h");
                for (int i = 0; i < homeworks.length(); i++) {
                    JSONObject h = homeworks.getJSONObject(i);
                    Intent broadcastIntent = null;
                    Homework localHomework = HomeworksDatabaseHelper.getHomeworkByServerID(h.getLong("id"), db);
                    if (localHomework != null) {
                        // Only a server copy edited after the local sync time overwrites the row.
                        // Otherwise the element changes nothing but the stored download time.
                        if (localHomework.getSyncTime() < h.getInt("lastedit")) {
                            localHomework.setSubject(SubjectsDatabaseHelper.getSubjectByServerID(
                                    h.getLong("subject_id"), db));
                            // Seconds become milliseconds, and the L keeps the product a long. For
                            // example, 3,000,000 s gives 3,000,000,000 ms, which is past the int
                            // limit of 2,147,483,647.
                            localHomework.setDeadline(new Date(h.getInt("deadline") * 1000L));
                            localHomework.setContent(h.getString("content"));
                            localHomework.setType(h.getInt("type"));
                            localHomework.setDeleted(h.getInt("deleted") == 1);
                            localHomework.setDone(h.getInt("status") == 1);

                            HomeworksDatabaseHelper.editHomework(localHomework, true, db);

                            broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                            broadcastIntent.putExtra(ApiService.SYNCEVENT_HOMEWORK_SYNCED,
                                    localHomework.getID());
                        }
                    } else if (h.getInt("deleted") != 1) {
                        Subject homeworkSubject = SubjectsDatabaseHelper.getSubjectByServerID(
                                h.getLong("subject_id"), db);
                        Homework newHomework = new Homework(null, h.getLong("id"), homeworkSubject,
                                new Date(h.getInt("deadline") * 1000L), h.getString("content"),
                                h.getInt("type"), h.getInt("status") == 1, false, null, null, null);
                        long newHomeworkId = HomeworksDatabaseHelper.insertHomework(newHomework, true, db);
                        // Only inserted homeworks join the notification set; edited ones are
                        // broadcast but not notified.
                        addHomeworkToNotify(newHomeworkId);
                        broadcastIntent = new Intent(ApiService.SYNCEVENT_BROADCAST_INTENT);
                        broadcastIntent.putExtra(ApiService.SYNCEVENT_HOMEWORK_SYNCED,
                                newHomeworkId);
                    }
                    // Keeps the largest lastedit seen, so elements in any order leave t at the
                    // newest edit for the next request.
                    PreferencesManager.updateIfGreater(PreferenceKey.SYNC_HOMEWORKS_DOWNLOAD.getKey(),
                            h.getLong("lastedit"), mSyncTask.getApiService());
                    if (broadcastIntent != null)
                        mSyncTask.getApiService().sendBroadcast(broadcastIntent);

                    // Checked inside the loop, so one response can post the notification once per
                    // element. The fixed notification ID makes each post replace the previous one.
                    if(!Utilities.isAppInForeground(getApiService()) && ClientStatus.notificationsEnabled(getApiService())) {
                        issueNotification();
                    }
                }
            } catch (JSONException e) {
                // A malformed element stops the loop; earlier homeworks and the download time
                // recorded for them stay stored.
                e.printStackTrace();
            }
            db.close();
        }
    }

    /**
     * Builds one notification from every homework in the stored set, not only the homeworks from
     * the current response.
     */
    private void issueNotification() {
        Context ctx = getApiService();
        Set<Homework> homeworksToNotify = getHomeworksToNotify();
        Set<Subject> homeworksSubjects = new HashSet<>();

        if(!homeworksToNotify.isEmpty()) {
            for (Homework h : homeworksToNotify) {
                homeworksSubjects.add(h.getSubject());
            }

            // A random sentence from the resources serves as both the title and the expanded
            // title.
            String bigText = Utilities.pickRandomElement(ctx.getResources().getStringArray(R.array
                    .notification_sentences));

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_stat_notific)
                            .setContentTitle(bigText)
                            .setContentText(createNotificationMainText(homeworksSubjects));
            // Sound, vibration and lights stay on unless the preference is false. The pattern
            // {500, 500} waits 500 ms and then vibrates for 500 ms, and the blue light is on for
            // 500 ms and off for 500 ms.
            if(PreferencesManager.getBoolean(PreferenceKey.PREF_NOTIFICATIONS_SOUND_ENABLED.getKey(), ctx, true)) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setVibrate(new long[] {500, 500});
                mBuilder.setLights(Color.BLUE, 500, 500);
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(bigText);
            for(Homework h : homeworksToNotify) {
                // Each line shows the subject name and the deadline as the full weekday name plus
                // a medium date in the default locale.
                inboxStyle.addLine(getApiService().getResources().getString(R.string.new_homework_detail,
                        h.getSubject().getName(), new SimpleDateFormat("EEEE").format(h.getDeadline()) + " " + DateFormat
                                .getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(h.getDeadline())));
            }

            mBuilder.setStyle(inboxStyle);

            Intent resultIntent = new Intent(ctx, MainActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            // Puts MainActivity's declared parent activities before it, so Back from the opened
            // screen goes through them.
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
            // replaces its extras.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 555 makes each new notification replace the last one instead of adding
            // another.
            mNotificationManager.notify(555, mBuilder.build());
        }
    }

    /**
     * Names up to three subjects. With four or more, for example five, it names the first two and
     * gives the count of the rest, 3. The names follow the set's iteration order. The set must not
     * be empty, because size 0 reaches the last branch; issueNotification calls this only when
     * homeworks are present.
     */
    private String createNotificationMainText(Set<Subject> subjects) {
        List<Subject> subjectsAsList = new ArrayList<>(subjects);
        return subjects.size() == 1 ?
                getApiService().getResources().getString(R.string.new_homeworks_1_subject, subjectsAsList.get(0).getName()) :
                subjects.size() == 2 ?
                        getApiService().getResources().getString(R.string.new_homeworks_2_subjects,
                                subjectsAsList.get(0).getName(),
                                subjectsAsList.get(1).getName()) :
                        subjects.size() == 3 ?
                                getApiService().getResources().getString(R.string.new_homeworks_3_subjects,
                                        subjectsAsList.get(0).getName(),
                                        subjectsAsList.get(1).getName(),
                                        subjectsAsList.get(2).getName()) :
                                getApiService().getResources().getString(R.string.new_homeworks_4_more_subjects,
                                        subjectsAsList.get(0).getName(),
                                        subjectsAsList.get(1).getName(),
                                        subjects.size() - 2);
    }

    /**
     * IDs are stored as decimal strings and parsed back into local homework IDs; a missing set
     * gives an empty result.
     */
    private Set<Homework> getHomeworksToNotify() {
        Database database = new Database(getApiService());
        Set<String> homeworksIds = PreferencesManager.getStringSet(PreferenceKey.NOTIFICATIONS_HOMEWORKS_TO_NOTIFY.getKey(), getApiService());
        Set<Homework> result = new HashSet<>();
        if(homeworksIds != null) {
            for(String id : homeworksIds) {
                result.add(HomeworksDatabaseHelper.getHomework(Long.parseLong(id), database));
            }
        }
        database.close();
        return result;
    }

    /**
     * Stores the local ID as a decimal string, the form that getHomeworksToNotify parses, and
     * writes the whole set back.
     */
    private void addHomeworkToNotify(Long homeworkID) {
        Set<String> currentItems = PreferencesManager.getStringSet(PreferenceKey.NOTIFICATIONS_HOMEWORKS_TO_NOTIFY.getKey(), getApiService());
        currentItems = currentItems == null ? new HashSet<String>() : new HashSet<>(currentItems); // never the stored set itself

        currentItems.add(Long.toString(homeworkID));
        PreferencesManager.putStringSet(PreferenceKey.NOTIFICATIONS_HOMEWORKS_TO_NOTIFY.getKey(), currentItems, getApiService());
    }
}
