/*
 * Drives the new hub through its timetable, subjects, settings and grades sections. Each child
 * screen is built from the intent-for-result the hub fired, and giveBack then hands its result
 * back to the hub and runs the sync tasks it queued through TestServer.sync. Each test first signs
 * up its own user with a class, so it starts where that user would. The helpers addSubjects,
 * addHour, day, names and drag are combined into steps at the level of the UI, and the Database
 * opened in setUp checks stored hours, homeworks and grades directly.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Settings;
import it.rentadex.ediary.activities.Subjects;
import it.rentadex.ediary.activities.TimeScheduleManage;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.HomeworksDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.database.TimeScheduleDatabaseHelper;
import it.rentadex.ediary.dialogs.CustomDialogFragment;
import it.rentadex.ediary.fragments.Grades;
import it.rentadex.ediary.fragments.TimeTable;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Homework;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.objects.TimeScheduleHour;
import it.rentadex.ediary.statics.ClientStatus;

/** Subjects and the weekly timetable, from the hub, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

	/**
	 * The application under test; Settings and the editors are started from its intents.
	 */
	private Application app;
	private Database db;

	@Before
	public void setUp() {
		// Must run before the hub's code reads the ediary.server property.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		// Read directly to check stored hour orders, subjects, homeworks and grades, without going
		// through the UI.
		db = new Database(app);
	}

	@Test
	public void hoursAddedInOrderKeepItAndADragMovesThem() {
		// The stub server is started only once and keeps its users between tests, so each test
		// signs up its own username.
		TestServer.signUp("TimetableTest_anna", null);
		// The controller is kept so the hub can be recreated further down.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		addSubjects(controller.get(), "Italiano", "Matematica");
		showTimetable(controller.get());
		addHour(controller.get(), "Matematica");
		addHour(controller.get(), "Italiano");
		addHour(controller.get(), "Matematica");
		assertEquals(Arrays.asList("Matematica", "Italiano", "Matematica"), names(day(controller.get(), 0)));
		// Each new hour takes the next place, so none ties with the one before.
		List<Integer> orders = new ArrayList<>();
		// Three hours added one after another are stored with orders 1, 2 and 3.
		for (TimeScheduleHour hour : TimeScheduleDatabaseHelper.getTimeSchedule(0, db))
			orders.add(hour.getOrder());
		assertEquals(Arrays.asList(1, 2, 3), orders);

		// Dragging row 0 to position 2 moves the first Matematica below the other two rows.
		drag(day(controller.get(), 0), 0, 2);
		assertEquals(Arrays.asList("Italiano", "Matematica", "Matematica"), names(day(controller.get(), 0)));
		// Recreating the hub reloads the rows from storage, so the new order must have been saved.
		controller.recreate();
		assertEquals(Arrays.asList("Italiano", "Matematica", "Matematica"), names(day(controller.get(), 0)));
	}

	@Test
	public void aSecondMemberReceivesSubjectsAndHoursAndLaterAMoveToAnotherDay() throws Exception {
		// A null token creates a new class; the returned token lets a second member join it.
		String classToken = TestServer.signUp("TimetableTest_bruno", null);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		addSubjects(hub, "Italiano", "Matematica");
		showTimetable(hub);
		addHour(hub, "Matematica");
		addHour(hub, "Italiano");
		// Bruno's token is kept because newInstall erases it, and postAs needs it to act as his
		// device later.
		String brunoToken = ClientStatus.getOauth2Token(app);

		// Carla joins the class on the same device, starting from empty preferences, an empty
		// database and an empty queue.
		TestServer.newInstall();
		TestServer.signUp("TimetableTest_carla", classToken);
		// Opening the app forces a sync, which pulls the class hours Bruno added.
		hub = openedApp();
		assertEquals(Arrays.asList("Matematica", "Italiano"), names(day(hub, 0)));
		assertEquals(2, SubjectsDatabaseHelper.getSubjects(db).size());

		// Bruno's device moves the Italian hour to Tuesday: its commit reaches the server later
		// than Carla's copy was made.
		Thread.sleep(1010 - System.currentTimeMillis() % 1000);
		// Index 1 on day 0 is the Italian hour, since the order is Matematica, Italiano.
		TimeScheduleHour italian = TimeScheduleDatabaseHelper.getTimeSchedule(0, db).get(1);
		italian.setDayID(1);
		commitAsAnotherMember(brunoToken, italian);
		// The forced sync at the next start brings Bruno's move into Carla's copy.
		hub = openedApp();
		assertEquals(Arrays.asList("Matematica"), names(day(hub, 0)));
		assertEquals(Arrays.asList("Italiano"), names(day(hub, 1)));
	}

	@Test
	public void anHoursSubjectIsChangedAndAnHourWithoutAmountRefused() {
		TestServer.signUp("TimetableTest_dario", null);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		addSubjects(hub, "Italiano", "Matematica");
		showTimetable(hub);
		addHour(hub, "Matematica");

		// Tapping a row opens TimeScheduleManage for a result, on that hour.
		day(hub, 0).findViewHolderForAdapterPosition(0).itemView.performClick();
		IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		TimeScheduleManage editor = Robolectric.buildActivity(TimeScheduleManage.class, started.intent).setup().get();
		choose(editor, "Italiano");
		shadowOf(editor).clickMenuItem(R.id.actionbar_salva_singolaora);
		giveBack(hub, started, editor);
		assertEquals(Arrays.asList("Italiano"), names(day(hub, 0)));

		// A new hour whose amount is left blank must be refused.
		hub.findViewById(R.id.fab_orario).performClick();
		editor = Robolectric.buildActivity(TimeScheduleManage.class,
				shadowOf(hub).getNextStartedActivityForResult().intent).setup().get();
		EditText amount = (EditText) editor.findViewById(R.id.nb_subjectAmount);
		choose(editor, "Matematica");
		amount.setText("");
		shadowOf(editor).clickMenuItem(R.id.actionbar_salva_singolaora);
		assertFalse(editor.isFinishing());
		// The refusal appears as the inserisci_durata error on the amount field, and no hour is
		// saved.
		assertEquals(app.getString(R.string.inserisci_durata), amount.getError().toString());
		assertEquals(1, TimeScheduleDatabaseHelper.getTimeSchedule(0, db).size());
	}

	@Test
	public void aDeletedSubjectTakesItsHoursHomeworksAndCurrentGrades() {
		TestServer.signUp("TimetableTest_elena", null);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		addSubjects(hub, "Italiano", "Matematica");
		showTimetable(hub);
		addHour(hub, "Matematica");
		addHour(hub, "Italiano");
		addHour(hub, "Matematica");
		Subject maths = SubjectsDatabaseHelper.getSubjects(db).get(1);
		// A homework and a grade are linked to the subject, so the test can see what deleting it
		// does to them.
		long homework = HomeworksDatabaseHelper.insertHomework(
				new Homework(null, null, maths, new Date(), "Esercizi", 0, false, false, null, null, null), false, db);
		GradesDatabaseHelper.insertGrade(
				new Grade(null, null, null, maths, new Date(), new Date(), 8f, 0, false, null, null, null), false, db);

		shadowOf(hub).clickMenuItem(R.id.apri_materie);
		IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		Subjects subjects = Robolectric.buildActivity(Subjects.class, started.intent).setup().get();
		// Clicking row 1 opens a dialog, and its neutral button asks for the delete confirmation
		// tagged elimina_materia.
		shadowOf((ListView) subjects.findViewById(R.id.lista_materie)).performItemClick(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		CustomDialogFragment confirm =
				(CustomDialogFragment) subjects.getSupportFragmentManager().findFragmentByTag("elimina_materia");
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		subjects.onBackPressed();
		giveBack(hub, started, subjects);

		assertEquals(Arrays.asList("Italiano"), names(day(hub, 0)));
		// The homework row is still there after the delete, flagged as deleted.
		assertTrue(HomeworksDatabaseHelper.getHomework(homework, db).isDeleted());
		// The grade no longer counts among the unarchived grades.
		assertEquals(0, GradesDatabaseHelper.countUnarchivedGrades(db));
	}

	@Test
	public void theSettingsSwitchHidesSaturdayWhenTheHubComesBack() {
		TestServer.signUp("TimetableTest_franco", null);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		showTimetable(hub);
		TabLayout tabs = (TabLayout) hub.findViewById(R.id.tabLayout);
		// Six day tabs before the setting is changed.
		assertEquals(6, tabs.getTabCount());

		toggleHideSaturday(hub);
		// Hiding Saturday takes away both the tab and the pager page.
		assertEquals(5, tabs.getTabCount());
		assertEquals(5, ((ViewPager) hub.findViewById(R.id.viewpager)).getAdapter().getCount());
		toggleHideSaturday(hub);
		assertEquals(6, tabs.getTabCount());
		// When Saturday comes back, it is the sixth tab again, with the name at index 5 of
		// day_names.
		assertEquals(app.getResources().getStringArray(R.array.day_names)[5], tabs.getTabAt(5).getText().toString());
	}

	/** Opens Settings from the hub's menu, taps "hide Saturday" and goes back. */
	private void toggleHideSaturday(MainActivity hub) {
		shadowOf(hub).clickMenuItem(R.id.apri_impostazioni);
		IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		// Settings is started with request code 2.
		assertEquals(2, started.requestCode);
		Settings settings = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
		idle();
		// The preference rows live in the ListView of the PreferenceFragment. The loop finds the
		// row whose item is the hide-Saturday preference and clicks it, which toggles it as a tap
		// would.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == fragment.findPreference("preference_hide_saturday"))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		// Going back finishes Settings, so giveBack can deliver its result to the hub.
		settings.onBackPressed();
		giveBack(hub, started, settings);
	}

	/** The app opened again: the hub with the sync on start, on the timetable. */
	private MainActivity openedApp() {
		// The force_sync_on_start extra makes the hub queue a sync on start, which TestServer.sync
		// then runs.
		MainActivity hub = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("force_sync_on_start", true)).setup().get();
		TestServer.sync();
		showTimetable(hub);
		return hub;
	}

	@Test
	public void subjectsAddedFromTheTimetablesSnackbarReachTheGradesSection() {
		TestServer.signUp("TimetableTest_gino", null);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		((BottomNavigationView) hub.findViewById(R.id.navigazione_sezioni)).setSelectedItemId(R.id.sezione_voti);
		showTimetable(hub);
		// With no subjects, the timetable's button shows a snackbar, and its action opens
		// Subjects.
		hub.findViewById(R.id.fab_orario).performClick();
		idle();
		hub.findViewById(android.support.design.R.id.snackbar_action).performClick();
		addSubjectsInOpenedScreen(hub, "Musica", "Arte");
		((BottomNavigationView) hub.findViewById(R.id.navigazione_sezioni)).setSelectedItemId(R.id.sezione_voti);
		idle();

		List<String> cards = new ArrayList<>();
		for (Fragment section : hub.getSupportFragmentManager().getFragments())
			if (section instanceof Grades) {
				RecyclerView list = (RecyclerView) section.getView().findViewById(R.id.rvCardMaterieVoti);
				for (int i = 0; i < list.getChildCount(); i++)
					cards.add(((TextView) list.getChildAt(i).findViewById(R.id.materia)).getText().toString());
			}
		// The cards are sorted before the comparison, because the test does not check their order.
		Collections.sort(cards);
		assertEquals(Arrays.asList("Arte", "Musica"), cards);
	}

	/** Adds the subjects in activities.Subjects, opened from the hub's menu, and goes back. */
	private void addSubjects(MainActivity hub, String... names) {
		shadowOf(hub).clickMenuItem(R.id.apri_materie);
		// Subjects is opened with request code 0. peek leaves the intent in place for
		// addSubjectsInOpenedScreen to take.
		assertEquals(0, shadowOf(hub).peekNextStartedActivityForResult().requestCode);
		addSubjectsInOpenedScreen(hub, names);
	}

	/** Adds the subjects in the activities.Subjects the hub has just started, and goes back. */
	private void addSubjectsInOpenedScreen(MainActivity hub, String... names) {
		IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		Subjects subjects = Robolectric.buildActivity(Subjects.class, started.intent).setup().get();
		for (String name : names) {
			// Each name is typed into the add dialog and confirmed with its positive button.
			subjects.findViewById(R.id.fab_materie).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edit_nome_materia)).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// The list must hold exactly the names added, which also assumes it was empty before.
		assertEquals(names.length, ((ListView) subjects.findViewById(R.id.lista_materie)).getAdapter().getCount());
		subjects.onBackPressed();
		giveBack(hub, started, subjects);
	}

	/** Adds an hour of that subject through the timetable's button, on the day shown. */
	private void addHour(MainActivity hub, String subject) {
		hub.findViewById(R.id.fab_orario).performClick();
		IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		TimeScheduleManage editor = Robolectric.buildActivity(TimeScheduleManage.class, started.intent).setup().get();
		// The hour takes the editor's default values except for the subject.
		choose(editor, subject);
		shadowOf(editor).clickMenuItem(R.id.actionbar_salva_singolaora);
		giveBack(hub, started, editor);
	}

	private static void choose(TimeScheduleManage editor, String subject) {
		Spinner spinner = (Spinner) editor.findViewById(R.id.subjectChooseSpinner);
		// Position 0 is skipped because it holds no Subject to compare.
		for (int i = 1; i < spinner.getAdapter().getCount(); i++)
			if (((Subject) spinner.getAdapter().getItem(i)).getName().equals(subject))
				spinner.setSelection(i);
	}

	/** The screen has closed: its result reaches the hub, then the tasks it queued run. */
	private static void giveBack(MainActivity hub, IntentForResult started, android.app.Activity screen) {
		// The screen must already have finished, through its save or a back press, before its
		// result can be handed on.
		assertTrue(screen.isFinishing());
		// receiveResult sends the screen's result code and data to the hub's onActivityResult,
		// matched to the request that started it.
		shadowOf(hub).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The hub queues its sync tasks when it gets the result, so these are run before the
		// screen is checked.
		TestServer.sync();
		idle();
	}

	private static void showTimetable(MainActivity hub) {
		((BottomNavigationView) hub.findViewById(R.id.navigazione_sezioni)).setSelectedItemId(R.id.sezione_orario);
		// Switching sections is applied on the looper, so the section only appears after idling.
		idle();
	}

	/** Selects the day's tab and returns the list of its page. */
	private static RecyclerView day(MainActivity hub, int day) {
		((TabLayout) hub.findViewById(R.id.tabLayout)).getTabAt(day).select();
		idle();
		for (Fragment section : hub.getSupportFragmentManager().getFragments())
			if (section instanceof TimeTable)
				for (Fragment page : section.getChildFragmentManager().getFragments())
					if (page.getUserVisibleHint())
						return (RecyclerView) page.getView().findViewById(R.id.rvMaterieOrario);
		throw new AssertionError("no page shown");
	}

	/** The subjects of the rows, top to bottom, as shown. */
	private static List<String> names(RecyclerView list) {
		List<String> names = new ArrayList<>();
		// A hidden list counts as empty. Otherwise every row must be bound, or
		// findViewHolderForAdapterPosition gives no holder.
		if (list.getVisibility() == View.VISIBLE)
			for (int i = 0; i < list.getAdapter().getItemCount(); i++)
				names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.nome_materia))
						.getText().toString());
		return names;
	}

	/**
	 * Presses a row's handle and moves the finger over the other rows, then lifts it. The finger
	 * stays inside the list: past its edge ItemTouchHelper scrolls on every frame, and Robolectric's
	 * frames never end.
	 */
	private static void drag(RecyclerView list, int from, int to) {
		View row = list.findViewHolderForAdapterPosition(from).itemView;
		View handle = row.findViewById(R.id.handle_image);
		int[] listAt = new int[2], handleAt = new int[2];
		list.getLocationInWindow(listAt);
		handle.getLocationInWindow(handleAt);
		// The centre of the handle, measured relative to the list, which is where the touch events
		// land.
		float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
		float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
		// The distance in whole rows plus one fifth of a row in the direction of travel. From 0 to
		// 2 with 100 px rows, that is 200 + 20 = 220 px.
		float distance = (to - from) * row.getHeight() + Math.signum(to - from) * row.getHeight() / 5f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 22 px each in that example, with the looper idled after each one so
		// ItemTouchHelper can swap rows.
		for (int step = 1; step <= 10; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + distance * step / 10, 0));
			idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + distance, 0));
		// The extra second lets the drop animation and the order save finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Another member's device commits an hour it edited: the request its task 9 makes, sent with
	 * that member's token.
	 */
	private static void commitAsAnotherMember(String token, TimeScheduleHour hour) throws Exception {
		// The form sends u as an empty JSON list ("[]" URL-encoded) and o as a one-element JSON
		// list holding the edited hour.
		TestServer.postAs(token, "timescheduleCommit.php",
				"u=%5B%5D&o=" + URLEncoder.encode(new Gson().toJson(Collections.singletonList(hour)), "UTF-8"));
	}

	private static void idle() {
		// Moves the main looper's clock on by 50 ms and runs whatever falls due, so short delayed
		// posts also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
