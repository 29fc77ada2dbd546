/*
 * Robolectric tests for work that runs without a screen open: push messages handled by
 * CloudMessagingService, the boot broadcast, the time-changed broadcast, a token the server no
 * longer knows, a required newer version, comment tasks and grade downloads. Shared data comes
 * from helpers that sign up one member, commit a subject and a homework, and then switch to a new
 * install of a second member of the same class. The stub server's clock offset and minimum version
 * are changed by some tests and reset after each test. Each step ends with TestServer.sync(), and
 * delayed work is reached by idling the main looper.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Welcome;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.statics.ClientStatus;
import stubserver.StubServer;

/**
 * Jobs without a screen: push messages, the boot receiver's full sync, the device clock check,
 * session expiry and the forced update.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Resets the minimum version and the clock offset so no later test inherits them.
	 */
	@After
	public void tearDown() {
		server.setMinVersionCode(0);
		server.setClockOffset(0);
	}

	@Test
	public void homeworkPushBringsAnotherMembersHomeworkAndNotifiesInBackground() {
		// The homework belongs to another member, so this install can only get it from the server.
		long homeworkServerId = homeworkOfAClassmate("BackgroundSyncTest_push");
		// With another app's task on top, the push is handled as if the app were in the
		// background, which is when a notification is expected.
		homeScreenOnTop();

		CloudMessagingService service = Robolectric.setupService(CloudMessagingService.class);
		// A subject push alone does not bring the homework down, as the assertion below checks.
		service.onMessageReceived(push("subject_update"));
		TestServer.sync();
		Database db = new Database(app);
		assertNull(HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, db));

		// The homework push brings it down with its content and a subject resolved by name.
		service.onMessageReceived(push("homeworks_update"));
		TestServer.sync();
		Homework homework = HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, db);
		assertEquals("Studiare il capitolo 3", homework.getContent());
		assertEquals("Storia", homework.getSubject().getName());
		// The notification with id 555 must exist and open MainActivity when tapped.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(555);
		assertNotNull(notification);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void bootWithANetworkQueuesAFullSyncAfterItsDelay() {
		long homeworkServerId = homeworkOfAClassmate("BackgroundSyncTest_boot");
		// After a boot the app has no task at all.
		Database db = new Database(app);
		// The three network states let the same broadcast be sent once offline and once on Wi-Fi.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

		// Without a network the boot queues nothing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Ten seconds of main looper time pass with no network, and still nothing is fetched.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestServer.sync();
		assertNull(HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, db));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
		shadowOf(cm).setActiveNetworkInfo(wifiOn);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Right after the broadcast with Wi-Fi the homework is still missing: the sync waits for
		// its delay.
		TestServer.sync();
		assertNull(HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, db));
		// After ten more seconds of main looper time the delayed full sync has run, fetched the
		// homework and posted notification 555.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestServer.sync();
		assertNotNull(HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, db));
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(555));
	}

	@Test
	public void timeChangeWithAClockADayOffRaisesTheWrongTimeNotification() {
		TestServer.signUp("BackgroundSyncTest_clock", null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// With the clocks in step no notification 676 is raised.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		TestServer.sync();
		assertNull(shadowOf(nm).getNotification(676));

		// The device's clock is a day behind the server's.
		server.setClockOffset(24 * 3600);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		TestServer.sync();
		Notification notification = shadowOf(nm).getNotification(676);
		assertNotNull(notification);
		// The notification's intent opens the system date settings.
		assertEquals("android.settings.DATE_SETTINGS", shadowOf(notification.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void aTokenTheServerForgotEndsInWelcomeWithTheSessionExpiredDialog() {
		TestServer.signUp("BackgroundSyncTest_expired", null);
		// The server drops every token, so the next call that needs authentication fails.
		server.forgetTokens();

		MainActivity hub = openApp();
		TestServer.sync();
		// The app falls back to Welcome, logs the user out and shows the "session_expired" dialog
		// with its button visible.
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		assertFalse(ClientStatus.isLogged(app));
		Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
		assertNotNull(welcome.getSupportFragmentManager().findFragmentByTag("session_expired"));
		assertTrue(welcome.findViewById(R.id.button1).isShown());
	}

	@Test
	public void aServerRequiringANewerVersionShowsTheUpdateDialog() {
		TestServer.signUp("BackgroundSyncTest_update", null);
		// The server now asks for version code 2 at least.
		server.setMinVersionCode(2);

		MainActivity hub = openApp();
		TestServer.sync();
		DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("update_needed");
		assertNotNull(dialog);
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, so it is run before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the app's page in the store.
		assertEquals("market://details?id=it.rentadex.ediary", shadowOf(hub).getNextStartedActivity().getDataString());
	}

	@Test
	public void commentTasksForAHomeworkNotHereEndInsteadOfQueueingThemselvesForever() {
		long homeworkServerId = homeworkOfAClassmate("BackgroundSyncTest_comment");
		CloudMessagingService service = Robolectric.setupService(CloudMessagingService.class);

		// A comment push for a homework this install has not downloaded yet.
		service.onMessageReceived(push("homework_comment_update-" + homeworkServerId));
		TestServer.sync();
		// A comment posted, as HomeworkView does, on a homework no longer here.
		Bundle args = new Bundle();
		args.putLong("homework_id", 999);
		args.putString("comment_content", "Ciao");
		// Task 20 with a local homework id of 999, which no homework here has.
		ApiManager.addFirst(app, 20, new SyncTaskOptions(), args);
		TestServer.sync();

		// The queue still runs.
		service.onMessageReceived(push("subject_update"));
		service.onMessageReceived(push("homeworks_update"));
		TestServer.sync();
		assertNotNull(HomeworksDatabaseHelper.getHomeworkByServerID(homeworkServerId, new Database(app)));
	}

	@Test
	public void aGradeFromAnotherDeviceComesDownWithThisClockTwoHoursAhead() throws Exception {
		TestServer.signUp("BackgroundSyncTest_grades", null);
		// The device's clock is two hours ahead of the server's.
		server.setClockOffset(-2 * 3600);
		Database db = new Database(app);
		long subjectId = SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#3F51B5", "", false, null, null), false, db);
		ApiManager.addFirst(app, 7, new SyncTaskOptions());
		TestServer.sync();
		long subjectServerId = SubjectsDatabaseHelper.getSubject(subjectId, db).getServerID();

		// Each round uploads one more grade and downloads again, so the count must read 1 and then
		// 2; the second grade must not be missed.
		for (int grades = 1; grades <= 2; grades++) {
			gradeFromAnotherDevice(subjectServerId);
			ApiManager.addFirst(app, 14, new SyncTaskOptions());
			TestServer.sync();
			assertEquals(grades, GradesDatabaseHelper.countUnarchivedGrades(db));
		}
	}

	/** Opens the app from its launcher, as a logged-in user with a class does, and lands on the hub. */
	private MainActivity openApp() {
		// A logged-in user with a class is forwarded by Welcome, and that intent is used to build
		// the hub.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** No screen of the app is open: the home screen's task is the one on top. */
	private void homeScreenOnTop() {
		// Only the launcher's task is reported as running, so no screen of this app is on top.
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
	}

	private static RemoteMessage push(String event) {
		// Only the "event" data field is set; the service decides what to sync from it.
		return new RemoteMessage.Builder("ediary@fcm.googleapis.com").addData("event", event).build();
	}

	/** Member name+"A" adds a homework; this install is then a new one, of member name+"B" of that class. */
	private long homeworkOfAClassmate(String name) {
		// The returned class token is what lets the second member join the first member's class.
		String classToken = TestServer.signUp(name + "A", null);
		long homeworkServerId = addSubjectAndHomework();
		// From here on the database and login belong to the second member's new install.
		TestServer.newInstall();
		TestServer.signUp(name + "B", classToken);
		return homeworkServerId;
	}

	/** The signed-up member adds a subject and a homework for tomorrow, committed to the server. */
	private long addSubjectAndHomework() {
		Database db = new Database(app);
		long subjectId = SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#3F51B5", "", false, null, null), false, db);
		// The subject is committed first so it has a server id before the homework that points to
		// it is committed.
		ApiManager.addFirst(app, 7, new SyncTaskOptions());
		TestServer.sync();
		Subject subject = SubjectsDatabaseHelper.getSubject(subjectId, db);
		long homeworkId = HomeworksDatabaseHelper.insertHomework(new Homework(null, null, subject,
				new Date(System.currentTimeMillis() + 24 * 3600 * 1000L), "Studiare il capitolo 3", 0, false, false, null, null, null), false, db);
		ApiManager.addFirst(app, 11, new SyncTaskOptions());
		TestServer.sync();
		// Returns the homework's server id, since the second install will store it under a
		// different local id.
		return HomeworksDatabaseHelper.getHomework(homeworkId, db).getServerID();
	}

	/** The same user's other device uploads a grade of 9 for this subject, as GradesCommit does. */
	private void gradeFromAnotherDevice(long subjectServerId) throws Exception {
		// Posted with this install's own token, so the grade belongs to the same user; the JSON is
		// URL-encoded as the "ug" form field.
		TestServer.postAs(ClientStatus.getOauth2Token(app), "gradesCommit.php",
				"ug=" + URLEncoder.encode("[{\"mID\":1,\"mSubject\":{\"mServerID\":" + subjectServerId + "},\"mGrade\":9}]", "UTF-8"));
	}
}
