/*
 * Drives the old screens of this package through Robolectric, starting each one with the intent
 * the screen before it fired, as Android would. The tests check results in two places: the default
 * shared preferences the screens write, and the stub server, which post queries directly. setUp
 * starts the server and fetches the application and its preferences before every test. newClass
 * and post put data on the server without going through any screen. idle drains the main looper
 * after each action, so that requests and their callbacks finish before the assertions run.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;

/** The old version's screens, started by intent as Android starts them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {

	/**
	 * The application under test; started activities that are not launched from an activity are
	 * looked up on its shadow.
	 */
	private Application app;
	/**
	 * Default shared preferences, where the old screens keep the class code, the class name, the
	 * subjects and the sync queue.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Sets the ediary.server property that post reads, so it must come before any request.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// Every test reads and seeds this store through keys such as config_classId and
		// classSettings_subjects.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void mainActivityRegistersAClassThroughRegistrationAndReachesTheDiary() {
		// setup runs the create, start and resume steps, so the buttons are laid out and
		// clickable.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// getNextStartedActivity pops the intent, so a second call would not see it again.
		assertEquals(Registration.class.getName(), intent.getComponent().getClassName());

		Registration registration = Robolectric.buildActivity(Registration.class, intent).setup().get();
		// Pairs of preference key and value. Setting the text on each EditTextPreference stores
		// the value the same way typing it in would.
		String[][] fields = { { "config_classname", "3B" }, { "config_schoolType", "Liceo" }, { "config_schoolName", "Galilei" },
				{ "config_location", "Pisa" }, { "personal_username", "ugo" } };
		for (String[] field : fields)
			((EditTextPreference) registration.findPreference(field[0])).setText(field[1]);
		// Saving sends the registration; the following idle lets the reply arrive and the code
		// dialog open.
		shadowOf(registration).clickMenuItem(R.id.action_save);
		idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String code = ((TextView) dialog.findViewById(R.id.codePlaceHolder)).getText().toString();
		// The code shown to the user is the one stored as config_classId.
		assertEquals(code, prefs.getString("config_classId", null));
		// The server's activity log for the class holds the creation line; each entry in the reply
		// ends with "|".
		assertEquals("ugo ha creato la classe 3B|", post("getAct.php", "class_token=" + code));

		// The intent is looked up on the application's shadow, not the activity's, because that is
		// where the test finds it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Diary.class.getName(), intent.getComponent().getClassName());
		Diary diary = Robolectric.buildActivity(Diary.class, intent).setup().get();
		assertEquals(2, diary.getActionBar().getTabCount());
		assertTrue(diary.findViewById(R.id.textView1).isShown());
	}

	@Test
	public void joiningByCodeFromTheDialogBringsTheClassTasks() {
		String code = newClass("3C");
		post("addTask.php", "class_token=" + code + "&materia=Storia&data=" + (Diary.getMillis(9, 0) + Diary.ONE_DAY_MILLS)
				+ "&dettagli=Capitolo+4&tipologia=0&username=ugo");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText codeField = (EditText) dialog.findViewById(R.id.code);
		((EditText) dialog.findViewById(R.id.EditText01)).setText("ada");
		// A code that no class has: the dialog must stay open and show CodeNotFound.
		codeField.setText("ZZZZZ");
		dialog.findViewById(R.id.ok).performClick();
		idle();
		TextView error = (TextView) dialog.findViewById(R.id.errorsPlaceHolder);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(app.getString(R.string.CodeNotFound), error.getText().toString());

		// The lowercase form is entered, and config_classId is still expected to hold the server's
		// own form of the code.
		codeField.setText(code.toLowerCase());
		dialog.findViewById(R.id.ok).performClick();
		idle();
		assertEquals(code, prefs.getString("config_classId", null));
		assertEquals("3C", prefs.getString("config_classname", null));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Diary.class.getName(), intent.getComponent().getClassName());

		Diary diary = Robolectric.buildActivity(Diary.class, intent).setup().get();
		// The diary loads the class tasks from the server, so the looper is drained before the
		// list is read.
		idle();
		ExpandableListView week = (ExpandableListView) diary.findViewById(R.id.expandableListView1);
		// The single task yields a single group, and that group's first child is the task itself.
		assertEquals(1, week.getExpandableListAdapter().getGroupCount());
		assertEquals("Capitolo 4", ((Compito) week.getExpandableListAdapter().getChild(0, 0)).getContenuto());
	}

	@Test
	public void taskAddAddsATaskSeenInWeekViewAndMonthView() {
		String code = newClass("3D");
		// The subject is stored on the server and locally in the same "name:color|" form.
		post("addSubjects.php", "class_token=" + code + "&subjects=Storia:coloreMateria_bROSSO|");
		SharedPreferences.Editor editor = prefs.edit().putString("config_classId", code).putString("personal_username", "ugo")
				.putString("classSettings_subjects", "Storia:coloreMateria_bROSSO|");
		// Every day index from 0 to 5 gets Storia as its daily subject.
		for (int day = 0; day < 6; day++)
			editor.putString("classSettings_dailySubs_" + day, "Storia|");
		editor.commit();

		TaskAdd taskAdd = Robolectric.buildActivity(TaskAdd.class).setup().get();
		((Spinner) taskAdd.findViewById(R.id.materia)).setSelection(1);
		idle();
		((EditText) taskAdd.findViewById(R.id.editText1)).setText("Capitolo 5");
		shadowOf(taskAdd).clickMenuItem(R.id.action_save);
		idle();
		// A successful save finishes TaskAdd. The task is then on the server as a JSON field
		// dettagli.
		assertTrue(taskAdd.isFinishing());
		assertTrue(post("getTasks.php", "classId=" + code + "&timeOffset=0").contains("\"dettagli\":\"Capitolo 5\""));

		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		idle();
		ExpandableListView week = (ExpandableListView) diary.findViewById(R.id.expandableListView1);
		Compito task = (Compito) week.getExpandableListAdapter().getChild(0, 0);
		assertEquals("Capitolo 5", task.getContenuto());

		// Hour and minute are cleared from the task's time to get its day, which is then handed to
		// the calendar listener the same way a tap on the date would be.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(task.getTime());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		CaldroidFragment calendar = (CaldroidFragment) diary.getSupportFragmentManager().findFragmentById(R.id.calendar1);
		calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
		LinearLayout dayTasks = (LinearLayout) diary.findViewById(R.id.tasksContainer);
		// The month view lists the day's tasks in tasksContainer; its first child shows the new
		// task's text.
		assertEquals("Capitolo 5", ((TextView) dayTasks.getChildAt(0).findViewById(R.id.descrizione)).getText().toString());
	}

	@Test
	public void timeScheduleSetsASubjectOnASlotThroughSelectSubjectAndUploads() {
		String code = newClass("3E");
		prefs.edit().putString("config_classId", code).putString("config_classname", "3E").putString("personal_username", "ugo")
				.putString("classSettings_subjects", "Storia:coloreMateria_bROSSO|").commit();

		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<TimeSchedule> controller = Robolectric.buildActivity(TimeSchedule.class).setup();
		TimeSchedule schedule = controller.get();
		// FragmentPagerAdapter tags page 0 as "android:switcher:<pager id>:0", which is how
		// Monday's list is found.
		ListView monday = (ListView) schedule.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getView().findViewById(R.id.listView1);
		// A click on slot 2 opens SelectSubject, and the next line catches the intent.
		monday.performItemClick(monday.getAdapter().getView(2, null, monday), 2, 2);
		Intent intent = shadowOf(schedule).getNextStartedActivity();
		SelectSubject select = Robolectric.buildActivity(SelectSubject.class, intent).setup().get();
		ListView subjects = (ListView) select.findViewById(R.id.listView1);
		// Picking list position 1 sets Storia on the slot and closes SelectSubject.
		subjects.performItemClick(subjects.getAdapter().getView(1, null, subjects), 1, 1);
		assertTrue(select.isFinishing());

		// Pausing and resuming makes TimeSchedule read the schedule again, so slot 2 shows the new
		// subject.
		controller.pause().resume();
		View slot = monday.getAdapter().getView(2, null, monday);
		assertEquals("Storia", ((TextView) slot.findViewById(R.id.text1)).getText().toString());
		// Slot 2 covers 10:15 to 11:15.
		assertEquals("10:15-11:15", ((TextView) slot.findViewById(R.id.text2)).getText().toString());

		shadowOf(schedule).clickMenuItem(R.id.ab_uploadSchedule);
		idle();
		// The upload sends day 0 as eight "|"-ended slots, with Storia at index 2 and Empty in the
		// others.
		assertEquals("Empty|Empty|Storia|Empty|Empty|Empty|Empty|Empty|", post("getSchedule.php", "class_token=" + code + "&dayId=0"));
		assertEquals("Storia:coloreMateria_bROSSO|", post("getSubjects.php", "class_token=" + code));
	}

	@Test
	public void subjectsAndSubjectAddManageAddAndEditASubject() {
		// Day 0 already lists Storia, so the rename further down has to carry over to it as well.
		prefs.edit().putString("classSettings_dailySubs_0", "Storia|").commit();
		ActivityController<Subjects> controller = Robolectric.buildActivity(Subjects.class).setup();
		Subjects subjects = controller.get();
		shadowOf(subjects).clickMenuItem(R.id.ab_addSubject);
		SubjectAddManage manage = Robolectric.buildActivity(SubjectAddManage.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
		((EditText) manage.findViewById(R.id.editText1)).setText("Storia");
		Spinner colors = (Spinner) manage.findViewById(R.id.spinner1);
		colors.setSelection(1);
		// The color key is read from the adapter's NameValuePair, so the test does not depend on
		// how the colors are ordered.
		String color = ((NameValuePair) colors.getSelectedItem()).getName();
		shadowOf(manage).clickMenuItem(R.id.action_save);
		assertTrue(manage.isFinishing());
		assertEquals("Storia:" + color + "|", prefs.getString("classSettings_subjects", null));

		// Resuming Subjects reloads its list from preferences.
		controller.pause().resume();
		ListView list = (ListView) subjects.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent edit = shadowOf(subjects).getNextStartedActivity();
		// Tapping a subject opens the editor with its name in current_subject.
		assertEquals("Storia", edit.getStringExtra("current_subject"));
		manage = Robolectric.buildActivity(SubjectAddManage.class, edit).setup().get();
		((EditText) manage.findViewById(R.id.editText1)).setText("Arte");
		shadowOf(manage).clickMenuItem(R.id.action_save);
		assertEquals("Arte:" + color + "|", prefs.getString("classSettings_subjects", null));
		// A rename is queued for sync as "old:new|" and also replaced in the daily subjects.
		assertEquals("Storia:Arte|", prefs.getString("subjects_toSync", null));
		assertEquals("Arte|", prefs.getString("classSettings_dailySubs_0", null));

		// Renaming a subject to another one's name is refused, as adding it is.
		prefs.edit().putString("classSettings_subjects", "Arte:" + color + "|Storia:" + color + "|").commit();
		manage = Robolectric.buildActivity(SubjectAddManage.class, new Intent(app, SubjectAddManage.class).putExtra("current_subject", "Storia")).setup().get();
		((EditText) manage.findViewById(R.id.editText1)).setText("Arte");
		shadowOf(manage).clickMenuItem(R.id.action_save);
		// The refused save keeps the editor open, shows SubjectAlreadyPresent and leaves the
		// stored subjects as they were.
		assertFalse(manage.isFinishing());
		assertEquals(app.getString(R.string.SubjectAlreadyPresent), ShadowToast.getTextOfLatestToast());
		assertEquals("Arte:" + color + "|Storia:" + color + "|", prefs.getString("classSettings_subjects", null));
	}

	@Test
	public void anEditTheServerHasNotTakenStaysQueuedUntilARetryTakesIt() {
		String code = newClass("3G");
		post("addSubjects.php", "class_token=" + code + "&subjects=Storia:coloreMateria_bROSSO|");
		// The server's reply to addTask is the task's server id, which the delete further down
		// uses.
		String serverId = post("addTask.php", "class_token=" + code + "&materia=Storia&data=" + (Diary.getMillis(8, 0) + Diary.ONE_DAY_MILLS)
				+ "&dettagli=Capitolo+6&tipologia=0&username=ada");
		prefs.edit().putString("config_classId", code).putString("personal_username", "ugo")
				.putString("classSettings_subjects", "Storia:coloreMateria_bROSSO|").commit();
		Diary diary = Robolectric.buildActivity(Diary.class).setup().get();
		idle();
		// The local id of the task the diary loaded; TaskAdd is opened on it.
		int taskId = ((Compito) ((ExpandableListView) diary.findViewById(R.id.expandableListView1)).getExpandableListAdapter().getChild(0, 0)).getId();
		DatabaseManager db = new DatabaseManager(app);

		// Edited offline, it is sent when the diary opens online, and leaves the queue.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so that it can be restored after the test goes
		// offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the edit cannot be sent and goes into the sync queue.
		shadowOf(cm).setActiveNetworkInfo(null);
		editTask(taskId, "Capitolo 7");
		shadowOf(cm).setActiveNetworkInfo(online);
		// A new Diary opened while online sends whatever the queue holds.
		Robolectric.buildActivity(Diary.class).setup();
		idle();
		assertTrue(post("getTasks.php", "classId=" + code + "&timeOffset=0").contains("\"dettagli\":\"Capitolo 7\""));
		// caricaCodaSync returns the queued edits, and none are left once the server has taken the
		// edit.
		assertEquals(0, db.caricaCodaSync().size());

		// Deleted on the server by a classmate meanwhile: the server refuses the edit, which stays queued.
		post("deleteTask.php", "class_token=" + code + "&serverId=" + serverId + "&username=ada");
		// This edit is made while online, yet it stays queued because the server rejects it.
		editTask(taskId, "Capitolo 8");
		assertEquals(1, db.caricaCodaSync().size());
	}

	@Test
	public void datiClasseShowsTheClassAndItsActivity() {
		String code = newClass("3F");
		// DatiClasse shows the class name and code it finds in these preferences.
		prefs.edit().putString("config_classId", code).putString("config_classname", "3F").commit();

		DatiClasse dati = Robolectric.buildActivity(DatiClasse.class).setup().get();
		idle();
		assertEquals("Classe 3F", ((TextView) dati.findViewById(R.id.nomeclasse)).getText().toString());
		assertEquals("Codice: " + code, ((TextView) dati.findViewById(R.id.textView2)).getText().toString());
		ListView activity = (ListView) dati.findViewById(R.id.listView1);
		assertTrue(activity.isShown());
		// The activity list shows each log entry without the trailing "|" the server sends.
		assertEquals("ugo ha creato la classe 3F", activity.getAdapter().getItem(0));
	}

	/** Edits the task's text in TaskAdd, opened on it as the diary's views open it, and saves. */
	private void editTask(int taskId, String text) {
		// The task_id extra opens TaskAdd on an existing task instead of a new one.
		TaskAdd taskAdd = Robolectric.buildActivity(TaskAdd.class, new Intent(app, TaskAdd.class).putExtra("task_id", taskId)).setup().get();
		idle();
		((EditText) taskAdd.findViewById(R.id.editText1)).setText(text);
		shadowOf(taskAdd).clickMenuItem(R.id.action_save);
		idle();
		assertTrue(taskAdd.isFinishing());
	}

	private static void idle() {
		// Runs every task already queued on the paused main looper, including callbacks posted by
		// the workers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A class registered on the stub server as the old Registration does; returns its code. */
	private static String newClass(String name) {
		// The reply body is the new class's code.
		return post("classRegistration.php", "className=" + name + "&schoolLocation=Pisa&schoolType=Liceo&schoolName=Galilei&username=ugo");
	}

	private static String post(String endpoint, String form) {
		try {
			// The URL is built from the property that TestServer.start set.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("ediary.server") + "/eDiario/" + endpoint).openConnection();
			// Output turned on makes the connection send a POST carrying the form as its body.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			// The "\A" delimiter makes the whole body a single token; an empty body returns "".
			try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				return body.hasNext() ? body.next() : "";
			}
		} catch (IOException e) {
			// A failed request fails the test and keeps the IOException as its cause.
			throw new AssertionError(e);
		}
	}
}
