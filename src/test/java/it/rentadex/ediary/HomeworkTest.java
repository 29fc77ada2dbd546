/*
 * Tests the homework features of the hub against TestServer: the diary list, the Caldroid calendar
 * with its day pager, HomeworkView with its comments, and HomeworkManage. Data is seeded either
 * through the screens or straight through the database helpers, followed by queued sync tasks.
 * Classmates are played by switching installs with TestServer.newInstall, or by posting to the
 * server with another user's OAuth2 token. Screen handoff is done by hand: start builds the
 * activity the previous one started for result, and giveResult returns a finished screen's result
 * to it. settle advances the main looper after each step, so transactions and redraws land before
 * find searches the visible view tree for text.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import it.rentadex.ediary.activities.HomeworkManage;
import it.rentadex.ediary.activities.HomeworkView;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Settings;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.fcm.CloudMessagingService;
import it.rentadex.ediary.fragments.HomeworksPagerPage;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import it.rentadex.ediary.statics.ClientStatus;
import it.rentadex.ediary.statics.Utilities;

/**
 * Homework jobs from the hub: the diary, the calendar with
 * its day pager, a homework with its comments, add/edit/delete, mark done.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

	/**
	 * The application context; the tests build their Database and read preferences through it.
	 */
	private Context app;

	@Before
	public void setUp() {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// The hub is on screen: Android always reports a top task, which the downloads read.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		// The task list is replaced by this single entry for the whole test.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	@Test
	public void addFromTheDiaryShowsItInTheDiaryAndTheCalendar() {
		TestServer.signUp("HomeworkTest_add", null);
		addSubject("Storia");
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		Calendar tomorrow = day(1);

		diary(hub).findViewById(R.id.fab).performClick();
		// start checks that the diary's FAB opened HomeworkManage, then builds it from that
		// intent.
		HomeworkManage manage = start(hub, HomeworkManage.class);
		fill(manage, tomorrow, "Leggere il capitolo 3");
		// Saving finishes the form; its result is handed back to the hub after the sync.
		shadowOf(manage).clickMenuItem(R.id.actionbar_salva_compito);
		TestServer.sync();
		giveResult(hub, manage);
		assertTrue(shows(diary(hub), "Leggere il capitolo 3"));

		showSection(hub, R.id.sezione_calendario);
		// The calendar marks a day by giving it a background, which is what highlighted looks for.
		assertTrue(highlighted(hub, tomorrow));
		tapDay(hub, tomorrow);
		// Tapping the day opens the day pager on that day's page.
		assertTrue(shows(page(hub, tomorrow).getView(), "Leggere il capitolo 3"));
	}

	/** Edit and delete go from the homework's screen to the diary and, through the server, to the class. */
	@Test
	public void editAndDeleteReachTheDiaryAndTheClass() throws Exception {
		String token = TestServer.signUp("HomeworkTest_edit", null);
		addSubject("Storia");
		// Two homeworks are saved locally and sent with commit before the hub opens.
		insertHomework("Esercizi 1-5", day(1));
		insertHomework("Tema", day(2));
		commit();
		// Edits must fall in a later second than the upload to count as out of sync.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();

		HomeworkView view = open(hub, "Esercizi 1-5");
		// The edit path runs HomeworkView, then HomeworkManage. Each finished screen's result is
		// handed one level up, first to the view and then to the hub.
		shadowOf(view).clickMenuItem(R.id.action_bar_modifica_compito);
		HomeworkManage manage = start(view, HomeworkManage.class);
		((EditText) manage.findViewById(R.id.descrizione)).setText("Esercizi 1-8");
		shadowOf(manage).clickMenuItem(R.id.actionbar_salva_compito);
		TestServer.sync();
		giveResult(view, manage);
		assertTrue(shows(view.findViewById(R.id.descrizioneCompito), "Esercizi 1-8"));
		// Back finishes the view, and its result makes the hub's diary show the new text.
		view.onBackPressed();
		giveResult(hub, view);
		assertTrue(shows(diary(hub), "Esercizi 1-8"));
		assertFalse(shows(diary(hub), "Esercizi 1-5"));

		view = open(hub, "Tema");
		shadowOf(view).clickMenuItem(R.id.action_bar_modifica_compito);
		manage = start(view, HomeworkManage.class);
		shadowOf(manage).clickMenuItem(R.id.actionbar_elimina_compito);
		// The delete asks for confirmation in a DialogFragment tagged elimina_compito; settle lets
		// it attach first.
		settle();
		confirm(manage, "elimina_compito");
		TestServer.sync();
		// The manage screen and then the view both finish, so results go back twice.
		giveResult(view, manage);
		giveResult(hub, view);
		assertFalse(shows(diary(hub), "Tema"));

		// A classmate on a new install sees the edit, and not the deleted homework, after the
		// hub's forced sync.
		MainActivity other = secondMember("HomeworkTest_edit2", token);
		assertTrue(shows(diary(other), "Esercizi 1-8"));
		assertFalse(shows(diary(other), "Tema"));
	}

	/** Comments are posted, edited and deleted from the homework's screen; a classmate gets the result. */
	@Test
	public void commentsAndHomeworksReachASecondMember() throws Exception {
		String token = TestServer.signUp("HomeworkTest_comments", null);
		addSubject("Storia");
		insertHomework("Ripassare la Rivoluzione francese", day(1));
		insertHomework("Cartina dell'Europa", day(1));
		commit();
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();

		HomeworkView view = open(hub, "Ripassare la Rivoluzione francese");
		// Two comments are posted; each comment call sends, then syncs.
		comment(view, "Anche il capitolo 4?");
		comment(view, "Da cancellare");
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Da cancellare"));
		longPress(view, "Anche il capitolo 4?");
		// Choosing edit loads that comment into the box, so the next comment call replaces its
		// text.
		view.onContextItemSelected(new RoboMenuItem(R.id.context_menu_edit));
		comment(view, "Solo il capitolo 4");
		longPress(view, "Da cancellare");
		view.onContextItemSelected(new RoboMenuItem(R.id.context_menu_delete));
		settle();
		// The delete waits for confirmation in elimina_commento.
		confirm(view, "elimina_commento");
		TestServer.sync();
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Solo il capitolo 4"));
		assertFalse(shows(view.findViewById(R.id.rvCommenti), "Anche il capitolo 4?"));
		assertFalse(shows(view.findViewById(R.id.rvCommenti), "Da cancellare"));

		// The classmate's device hears of them by push, as FCM delivers it.
		TestServer.newInstall();
		TestServer.signUp("HomeworkTest_comments2", token);
		// The subject update is delivered before the homework update.
		push("subject_update");
		push("homeworks_update");
		// Both new homeworks wait for the notification in the stored preferences, not only in memory.
		String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()), "UTF-8");
		Database db = new Database(app);
		// Both homeworks are due on the same day, so the first date returned holds both of them.
		List<Homework> received = HomeworksDatabaseHelper.getHomeworks(HomeworksDatabaseHelper.getDatesWithHomeworks(true, 7, db).get(0), db);
		assertEquals(2, received.size());
		for (Homework h : received) {
			// Each received homework's ID must appear as a <string> element in the file.
			assertTrue(stored, stored.contains("<string>" + h.getID() + "</string>"));
		}
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shows(diary(other), "Cartina dell'Europa"));
		// Opening the homework and syncing fetch its comments on the classmate's device.
		view = open(other, "Ripassare la Rivoluzione francese");
		TestServer.sync();
		settle();
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Solo il capitolo 4"));
		assertFalse(shows(view.findViewById(R.id.rvCommenti), "Da cancellare"));
	}

	/** Settings offers the homework sync period as a list of numbers; a pull in the diary then syncs with it. */
	@Test
	public void theSyncPeriodIsChosenFromAListAndThePullSyncs() {
		String token = TestServer.signUp("HomeworkTest_period", null);
		addSubject("Storia");
		insertHomework("Leggere il capitolo 5", day(1));
		commit();
		TestServer.newInstall();
		// The second member joins after the homework was committed, and the hub shows nothing
		// before a pull.
		TestServer.signUp("HomeworkTest_period2", token);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(shows(diary(hub), "Leggere il capitolo 5"));

		shadowOf(hub).clickMenuItem(R.id.apri_impostazioni);
		Settings settings = start(hub, Settings.class);
		// Settings holds a framework PreferenceFragment in android.R.id.content, and its ListView
		// lists the preferences.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// The row whose item is the sync-period preference itself is clicked, as a tap on it would
		// be.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == fragment.findPreference("preference_sync_period"))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		settle();
		ListView periods = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog opens with 6 mesi checked.
		assertEquals("6 mesi", periods.getItemAtPosition(periods.getCheckedItemPosition()).toString());
		// The last entry is chosen; the interval of 12 checked below is that entry.
		shadowOf(periods).performItemClick(periods.getCount() - 1);
		settle();
		settings.onBackPressed();
		giveResult(hub, settings);
		assertEquals(12, ClientStatus.getHomeworksSyncInterval(app));

		// The listener is read through reflection from the mListener field and called as a pull
		// would call it.
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(hub.findViewById(R.id.swipeRefresh), "mListener");
		pull.onRefresh();
		TestServer.sync();
		settle();
		// After the pull and its sync, the first member's homework shows.
		assertTrue(shows(diary(hub), "Leggere il capitolo 5"));
	}

	/** A homework saved while offline is committed first when a comment is posted on it. */
	@Test
	public void commentOnAHomeworkSavedOfflineIsPostedAfterItsCommit() {
		TestServer.signUp("HomeworkTest_offline", null);
		addSubject("Storia");
		// Offline mode is on only for the save, and off again before the comment is posted.
		PreferencesManager.putBool(PreferenceKey.PREF_OFFLINE_MODE.getKey(), true, app);
		long id = insertHomework("Portare il libro", day(1));
		PreferencesManager.putBool(PreferenceKey.PREF_OFFLINE_MODE.getKey(), false, app);

		// The view is opened straight by the local ID that insertHomework returned.
		Intent intent = new Intent(app, HomeworkView.class).putExtra(HomeworkView.HOMEWORK_ID, id);
		comment(Robolectric.buildActivity(HomeworkView.class, intent).setup().get(), "Quale libro?");
		// Opened again, the screen shows it (the open one keeps the homework as it was loaded).
		HomeworkView view = Robolectric.buildActivity(HomeworkView.class, intent).setup().get();
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Quale libro?"));
	}

	@Test
	public void actionModeMarksTwoHomeworksDone() {
		TestServer.signUp("HomeworkTest_done", null);
		addSubject("Storia");
		long first = insertHomework("Esercizio 1", day(1));
		long second = insertHomework("Esercizio 2", day(2));
		insertHomework("Esercizio 3", day(3));
		commit();
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();

		// A long press starts the selection on Esercizio 1.
		row(diary(hub), "Esercizio 1").performLongClick();
		settle();
		// With one selected, a tap selects another.
		row(diary(hub), "Esercizio 2").performClick();
		settle();
		// The checkbox is looked up from the window's decor view, not from the diary.
		hub.getWindow().getDecorView().findViewById(R.id.checkBox).performClick();
		// Back closes the selection before the sync.
		hub.onBackPressed();
		TestServer.sync();

		Database db = new Database(app);
		assertTrue(HomeworksDatabaseHelper.getHomework(first, db).isDone());
		assertTrue(HomeworksDatabaseHelper.getHomework(second, db).isDone());
		// The done row is drawn with its opacizer overlay visible.
		assertEquals(View.VISIBLE, row(diary(hub), "Esercizio 1").findViewById(R.id.homework_done_opacizer).getVisibility());
		// After the sync, no homework is left out of sync.
		assertTrue(HomeworksDatabaseHelper.getOutOfSyncHomeworks(db).isEmpty());

		// With only a done homework selected, selecting one not done leaves it done.
		row(diary(hub), "Esercizio 1").performLongClick();
		settle();
		row(diary(hub), "Esercizio 3").performClick();
		settle();
		// Esercizio 1 is still done after Esercizio 3 joins the selection.
		assertTrue(HomeworksDatabaseHelper.getHomework(first, db).isDone());
	}

	/** Without text a plain homework is refused; an oral test needs none. */
	@Test
	public void emptyTextIsRefusedUnlessItIsATest() {
		// There is no sign-up here, so the subject and the homework stay local.
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#F44336", "", false, null, null), false, new Database(app));
		HomeworkManage manage = Robolectric.buildActivity(HomeworkManage.class).setup().get();
		fill(manage, day(1), "");
		shadowOf(manage).clickMenuItem(R.id.actionbar_salva_compito);
		assertFalse(manage.isFinishing());
		// An empty description puts an error on the field, keeps the form open and stores nothing.
		assertNotNull(((EditText) manage.findViewById(R.id.descrizione)).getError());
		assertTrue(HomeworksDatabaseHelper.getUnsyncedHomeworks(new Database(app)).isEmpty());

		// Marked as a test, the same empty text is saved as one unsynced homework.
		manage.findViewById(R.id.check_interrogazione).performClick();
		shadowOf(manage).clickMenuItem(R.id.actionbar_salva_compito);
		assertTrue(manage.isFinishing());
		assertEquals(1, HomeworksDatabaseHelper.getUnsyncedHomeworks(new Database(app)).size());
	}

	/** The calendar marks the last day of the month, and "today" opens the day pager on today's homework. */
	@Test
	public void calendarMarksTheLastDayOfTheMonthAndTodayShowsTodaysHomework() {
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#F44336", "", false, null, null), false, new Database(app));
		Calendar last = day(0);
		// This is the last day of the current month: getActualMaximum gives 28 to 31, depending on
		// the month.
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		insertHomework("Oggi", day(0));
		insertHomework("Fine mese", last);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		showSection(hub, R.id.sezione_calendario);

		assertTrue(highlighted(hub, day(0)));
		assertTrue(highlighted(hub, last));
		// Tapping the month's last day opens the pager there.
		tapDay(hub, last);
		assertTrue(shows(page(hub, last).getView(), "Fine mese"));
		// The today item moves the open pager to today's page.
		shadowOf(hub).clickMenuItem(R.id.calendario_today);
		settle();
		assertTrue(shows(page(hub, day(0)).getView(), "Oggi"));
	}

	/** Swiping the day pager across a daylight-saving change still finds that day's homework. */
	@Test
	public void dayPagerFindsHomeworkAcrossADaylightSavingChange() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is set here and put back in the finally block for
		// the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		try {
			SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#F44336", "", false, null, null), false, new Database(app));
			// The next transition after now, in local time; its date is the day the clock changes.
			ZonedDateTime change = ZoneId.of("Europe/Rome").getRules().nextTransition(Instant.now()).getInstant().atZone(ZoneId.of("Europe/Rome"));
			Calendar changeDay = day(0);
			// java.time numbers months 1 to 12 and Calendar 0 to 11, hence the - 1: March is 3
			// there and 2 here.
			changeDay.set(change.getYear(), change.getMonthValue() - 1, change.getDayOfMonth());
			Calendar dayBefore = (Calendar) changeDay.clone();
			dayBefore.add(Calendar.DATE, -1);
			insertHomework("Verifica", changeDay);
			MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
			showSection(hub, R.id.sezione_calendario);

			CaldroidFragment calendar = (CaldroidFragment) hub.getSupportFragmentManager().findFragmentById(R.id.caldroid_view);
			// The calendar opens on the current month, and one right-arrow click per month brings
			// the day before into view.
			for (int m = 0; m < months(day(0), dayBefore); m++) {
				calendar.getRightArrowButton().performClick();
				settle();
			}
			// After the tap, item 2 is the page after the tapped day, as the January test also
			// relies on, so the pager lands on the change day.
			tapDay(hub, dayBefore);
			((ViewPager) section(hub, "homeworks_pager").getView().findViewById(R.id.viewpager)).setCurrentItem(2);
			settle();
			assertTrue(shows(page(hub, changeDay).getView(), "Verifica"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The month's last day stays in that month even when today is a later day of its month. */
	@Test
	public void lastDateOfMonthStaysInItsMonthLateInAMonth() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// The clock cannot be set: a zone up to 24 days ahead or behind makes today a 29th-31st
			// (none can between 25 February and 4 March of a common year; the check holds then too).
			for (int d = 1; d <= 48 && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 29; d++) {
				// d = 1, 2, 3, 4 and so on give offsets of -1, +1, -2, +2 days, reaching +24 at d
				// = 48; 24 * 86400000 = 2073600000 still fits in an int. The loop stops as soon as
				// today, in the new default zone, is a 29th or later.
				TimeZone.setDefault(new SimpleTimeZone((d % 2 == 0 ? d / 2 : -(d + 1) / 2) * 86400000, "spostato"));
			}
			Calendar last = Calendar.getInstance();
			// February of a common year, so its last day is the 28th, checked in the same default
			// zone.
			last.setTime(Utilities.lastDateOfMonth(Calendar.FEBRUARY, 2027));
			assertEquals(Calendar.FEBRUARY, last.get(Calendar.MONTH));
			assertEquals(28, last.get(Calendar.DAY_OF_MONTH));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A date chosen among the subject's lesson days stays chosen when the screen is rebuilt, as on rotation. */
	@Test
	public void aChosenDateSurvivesRotation() {
		Database db = new Database(app);
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#F44336", "", false, null, null), false, db);
		// Lesson hours for weekdays 0, 3 and 6, so the subject has lesson days for the date
		// spinner to offer.
		for (int weekday = 0; weekday < 7; weekday += 3) {
			TimeScheduleDatabaseHelper.addHour(new TimeScheduleHour(null, null, SubjectsDatabaseHelper.getSubjects(db).get(0), "", 1, null, weekday, false, null, null), false, db);
		}
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		showSection(hub, R.id.sezione_calendario);
		tapDay(hub, day(0));
		page(hub, day(0)).getView().findViewById(R.id.fab).performClick();
		// The page's FAB starts HomeworkManage for a result; here the entry is taken directly
		// instead of through start.
		ActivityController<HomeworkManage> screen = Robolectric.buildActivity(HomeworkManage.class, shadowOf(hub).getNextStartedActivityForResult().intent).setup();
		((Spinner) screen.get().findViewById(R.id.spinner_materia)).setSelection(1);
		settle();
		Spinner dates = (Spinner) screen.get().findViewById(R.id.spinner_data);
		// Entry 1 of the date spinner is kept as the expected deadline.
		dates.setSelection(1);
		settle();
		Date chosen = (Date) dates.getSelectedItem();

		// recreate rebuilds the activity as a rotation does, and the new instance must bring the
		// choice back.
		screen.recreate();
		settle();
		((EditText) screen.get().findViewById(R.id.descrizione)).setText("Tema");
		shadowOf(screen.get()).clickMenuItem(R.id.actionbar_salva_compito);
		// The saved deadline equals the date chosen before the rebuild.
		assertEquals(chosen, HomeworksDatabaseHelper.getUnsyncedHomeworks(db).get(0).getDeadline());
	}

	/** A subject a classmate deletes leaves the open day pager, and the diary keeps the other days' cards. */
	@Test
	public void aSubjectDeletedByAClassmateLeavesTheDayPagerAndTheDiary() throws Exception {
		String token = TestServer.signUp("HomeworkTest_subject", null);
		addSubject("Storia");
		insertHomework("Capitolo 1", day(1));
		insertHomework("Capitolo 4", day(4));
		// Arte is added after Storia's homeworks. From then on insertHomework's first subject is
		// Arte, so Disegno 2 and 3 belong to it while Capitolo 1 and 4 stay with Storia.
		addSubject("Arte");
		insertHomework("Disegno 2", day(2));
		insertHomework("Disegno 3", day(3));
		commit();
		// The first member's token, kept before the switch to the second member's install, so the
		// test can post as that member later.
		String classmate = PreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey(), app);
		// Arte comes first in getSubjects, the same subject the Disegno homeworks took.
		long arte = SubjectsDatabaseHelper.getSubjects(new Database(app)).get(0).getServerID();
		MainActivity hub = secondMember("HomeworkTest_subject2", token);
		showSection(hub, R.id.sezione_calendario);
		tapDay(hub, day(2));
		assertTrue(shows(page(hub, day(2)).getView(), "Disegno 2"));

		// The deletion falls in a later second than this device's download.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		// The classmate commits Arte marked as deleted, as raw JSON URL-encoded into the o form
		// field.
		TestServer.postAs(classmate, "subjectsCommit.php", "o=" + URLEncoder.encode("[{\"mID\":1,\"mServerID\":" + arte
				+ ",\"mName\":\"Arte\",\"mNote\":\"\",\"mColor\":\"#F44336\",\"mDeleted\":true}]", "UTF-8"));
		// The push makes this device sync, and the open day-2 page drops Disegno 2.
		push("subject_update");
		assertFalse(shows(page(hub, day(2)).getView(), "Disegno 2"));
		showSection(hub, R.id.sezione_diario);
		assertTrue(shows(diary(hub), "Capitolo 1"));
		assertTrue(shows(diary(hub), "Capitolo 4"));
		// The diary keeps Storia's days and loses Arte's.
		assertFalse(shows(diary(hub), "Disegno 3"));
	}

	/** A classmate's comment that arrives while a delete waits for confirmation does not change which comment goes. */
	@Test
	public void aCommentArrivingWhileADeleteWaitsLeavesTheChoice() throws Exception {
		String token = TestServer.signUp("HomeworkTest_pending", null);
		addSubject("Storia");
		long id = insertHomework("Ripassare", day(1));
		commit();
		String classmate = PreferencesManager.getString(PreferenceKey.OAUTH2_TOKEN.getKey(), app);
		long serverId = HomeworksDatabaseHelper.getHomework(id, new Database(app)).getServerID();
		// The second member comments on the first member's homework.
		MainActivity hub = secondMember("HomeworkTest_pending2", token);
		HomeworkView view = open(hub, "Ripassare");
		comment(view, "Primo");
		comment(view, "Secondo");
		longPress(view, "Primo");
		view.onContextItemSelected(new RoboMenuItem(R.id.context_menu_delete));
		// The delete dialog for Primo is now open and waiting.
		settle();

		// Sleeping 1010 - now % 1000 ms lands 10 ms into the next second: at 700 ms past a second,
		// it waits 310 ms.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		// The classmate posts Ciao on the same homework, using its server ID.
		TestServer.postAs(classmate, "commentPost.php", "hi=" + serverId + "&c=Ciao");
		// On this screen the refresh layout has the id rootLayout, and its listener is called as a
		// pull would call it.
		SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(view.findViewById(R.id.rootLayout), "mListener");
		pull.onRefresh();
		TestServer.sync();
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Ciao"));
		// Confirming after the list has changed still deletes Primo and keeps Secondo.
		confirm(view, "elimina_commento");
		TestServer.sync();
		assertFalse(shows(view.findViewById(R.id.rvCommenti), "Primo"));
		assertTrue(shows(view.findViewById(R.id.rvCommenti), "Secondo"));
	}

	/** Swiping the day pager from 31 December to 1 January moves the calendar on to January. */
	@Test
	public void dayPagerSwipedIntoJanuaryMovesTheCalendarForward() {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		showSection(hub, R.id.sezione_calendario);
		// The last day of December in the current year.
		Calendar newYearsEve = day(0);
		newYearsEve.set(Calendar.MONTH, Calendar.DECEMBER);
		newYearsEve.set(Calendar.DAY_OF_MONTH, 31);
		for (int m = 0; m < months(day(0), newYearsEve); m++) {
			calendar(hub).getRightArrowButton().performClick();
			settle();
		}
		// Item 2 is the page after the tapped day, which is 1 January.
		tapDay(hub, newYearsEve);
		((ViewPager) section(hub, "homeworks_pager").getView().findViewById(R.id.viewpager)).setCurrentItem(2);
		settle();
		// Caldroid's getMonth counts from 1, so 1 is January, and the year is the next one.
		assertEquals(1, calendar(hub).getMonth());
		assertEquals(newYearsEve.get(Calendar.YEAR) + 1, calendar(hub).getYear());
	}

	/** Closing the day pager closes its pages too. */
	@Test
	public void closingTheDayPagerClosesItsPages() {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		showSection(hub, R.id.sezione_calendario);
		tapDay(hub, day(1));
		// The page is kept so it can be checked after the pager closes.
		HomeworksPagerPage shown = page(hub, day(1));
		hub.onBackPressed();
		settle();
		// Back closes the pager, and its page is no longer added.
		assertFalse(shown.isAdded());
	}

	/** Cards bound again after scrolling draw one divider decoration each. */
	@Test
	public void diaryCardsBoundAgainAfterScrollingKeepOneDivider() {
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#F44336", "", false, null, null), false, new Database(app));
		// One homework on each of the next seven days.
		for (int d = 1; d <= 7; d++) {
			insertHomework("Giorno " + d, day(d));
		}
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView days = (RecyclerView) diary(hub).findViewById(R.id.rvGiorni);
		// Scrolling to the end and back again rebinds the first cards.
		days.scrollToPosition(days.getAdapter().getItemCount() - 1);
		settle();
		days.scrollToPosition(0);
		settle();
		for (int i = 0; i < days.getChildCount(); i++) {
			assertEquals(1, ((RecyclerView) days.getChildAt(i).findViewById(R.id.rvCompiti)).getItemDecorationCount());
		}
	}

	// --- helpers: the user's steps on the hub and its screens

	/** Today plus some days, at this time of day. */
	private static Calendar day(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		return day;
	}

	private void addSubject(String name) {
		// Stored locally, then sent with task 7, as GradesTest's userWithSubjects does.
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, name, "#F44336", "", false, null, null), false, new Database(app));
		ApiManager.addFirst(app, 7, new SyncTaskOptions());
		TestServer.sync();
	}

	/** A homework saved on this device for the first subject, as HomeworkManage saves it. */
	private long insertHomework(String text, Calendar day) {
		Database db = new Database(app);
		Subject subject = SubjectsDatabaseHelper.getSubjects(db).get(0);
		// Returns the local ID that getHomework and HomeworkView.HOMEWORK_ID take.
		return HomeworksDatabaseHelper.insertHomework(new Homework(null, null, subject, day.getTime(), text, 0, false, false, null, null, null), false, db);
	}

	private void commit() {
		// Queues task 11 at the front and runs it with a sync.
		ApiManager.addFirst(app, 11, new SyncTaskOptions());
		TestServer.sync();
	}

	/** Another member joins the class on a new install and lands on the hub, which syncs. */
	private static MainActivity secondMember(String username, String token) {
		TestServer.newInstall();
		TestServer.signUp(username, token);
		// The hub is started with force_sync_on_start set, then synced and settled before it is
		// returned.
		MainActivity hub = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("force_sync_on_start", true)).setup().get();
		TestServer.sync();
		settle();
		return hub;
	}

	private static View diary(FragmentActivity hub) {
		// The diary section is the fragment tagged sezione_diario.
		return section(hub, "sezione_diario").getView();
	}

	private static Fragment section(FragmentActivity hub, String tag) {
		return hub.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Selecting the bottom navigation item swaps the section, and settle lets the new one attach.
	 */
	private static void showSection(FragmentActivity hub, int item) {
		((BottomNavigationView) hub.findViewById(R.id.navigazione_sezioni)).setSelectedItemId(item);
		settle();
	}

	private static void push(String event) {
		// Builds the FCM message with an event data field and hands it straight to a service set
		// up by Robolectric; the sync comes after.
		Robolectric.setupService(CloudMessagingService.class).onMessageReceived(new RemoteMessage.Builder("ediary").addData("event", event).build());
		TestServer.sync();
	}

	private static void settle() {
		// Advances the main looper by 500 ms, running whatever is due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static <T extends Activity> T start(Activity from, Class<T> screen) {
		// peek leaves the entry queued, so giveResult can take it later with its request code; the
		// class-name check catches a wrong screen early.
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(screen, next.intent).setup().get();
		settle();
		return started;
	}

	/** The screen has finished: its result goes back to the one that started it. */
	private static void giveResult(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		// get removes the entry, so each start and its giveResult come in pairs, and the next
		// start then sees the next screen.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	/** Taps the diary's row with that text. */
	private static HomeworkView open(MainActivity hub, String text) {
		row(diary(hub), text).performClick();
		return start(hub, HomeworkView.class);
	}

	private static View row(View root, String text) {
		View view = find(root, text);
		// Climbs from the text to the row with the id item_compito_row; the text must be shown,
		// because find returns null otherwise.
		while (view.getId() != R.id.item_compito_row) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Chooses the first subject, picks the day in the date picker that opens, types the text. */
	private static void fill(HomeworkManage manage, Calendar day, String text) {
		((Spinner) manage.findViewById(R.id.spinner_materia)).setSelection(1);
		// Choosing a subject opens the date picker, so after settle the datePicker fragment is
		// there.
		settle();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// Calendar's month is 0-based, and updateDate takes it the same way.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		((EditText) manage.findViewById(R.id.descrizione)).setText(text);
	}

	/** Types into the comment box and sends (a new comment, or the one being edited). */
	private static void comment(HomeworkView view, String text) {
		((EditText) view.findViewById(R.id.new_comment_content)).setText(text);
		// Sending is synced and settled, so the list shows the result.
		view.findViewById(R.id.new_comment_submit).performClick();
		TestServer.sync();
		settle();
	}

	/** Long-presses a comment bubble, which opens its context menu. */
	private static void longPress(HomeworkView view, String text) {
		View item = find(view.findViewById(R.id.rvCommenti), text);
		// Climbs to the RecyclerView's direct child, the whole item, and that is what gets the
		// long press.
		while (!(item.getParent() instanceof RecyclerView)) {
			item = (View) item.getParent();
		}
		item.performLongClick();
		settle();
	}

	/** Presses the positive button of the confirmation dialog with that tag. */
	private static void confirm(FragmentActivity activity, String tag) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static CaldroidFragment calendar(FragmentActivity hub) {
		return (CaldroidFragment) hub.getSupportFragmentManager().findFragmentById(R.id.caldroid_view);
	}

	private static boolean highlighted(FragmentActivity hub, Calendar day) {
		// A day counts as highlighted when Caldroid holds a background for its DateTime.
		return calendar(hub).getBackgroundForDateTimeMap().containsKey(CalendarHelper.convertDateToDateTime(day.getTime()));
	}

	private static int months(Calendar from, Calendar to) {
		// Whole months between two dates: from November to February of the next year is 1 * 12 + 1
		// - 10 = 3.
		return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
	}

	private static void tapDay(FragmentActivity hub, Calendar day) {
		Object dateTime = CalendarHelper.convertDateToDateTime(day.getTime());
		// Caldroid keeps several month grids, and the first one whose date list contains the day
		// is clicked.
		for (DateGridFragment month : calendar(hub).getFragments()) {
			GridView grid = month.getGridView();
			int position = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(dateTime);
			if (position >= 0) {
				grid.performItemClick(null, position, position);
				settle();
				return;
			}
		}
		throw new AssertionError("day not in the calendar: " + day.getTime());
	}

	/** The day pager's newest page for that local day. */
	private static HomeworksPagerPage page(FragmentActivity hub, Calendar day) {
		HomeworksPagerPage page = null;
		for (Fragment f : section(hub, "homeworks_pager").getChildFragmentManager().getFragments()) {
			// Pages whose date falls on that local day are checked, and the last match in the
			// fragment list is kept.
			if (f instanceof HomeworksPagerPage && f.isAdded() && sameDay(((HomeworksPagerPage) f).getDate(), day)) {
				page = (HomeworksPagerPage) f;
			}
		}
		assertNotNull("no page for " + day.getTime(), page);
		return page;
	}

	private static boolean sameDay(Date date, Calendar day) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Compares year and day of year, both in the default zone.
		return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean shows(View root, String text) {
		return find(root, text) != null;
	}

	/** The shown TextView under root that holds that text, or null. */
	private static View find(View root, String text) {
		// Any view that is not VISIBLE is skipped together with its children.
		if (root == null || root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the shown CharSequence with the text, whether it is styled or
		// not.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		// Searches depth-first and returns the first match.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
