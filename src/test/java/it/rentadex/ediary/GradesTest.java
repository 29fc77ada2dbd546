/*
 * Exercises the grades section of the hub, the grade form, the archive of terms and a single
 * term's view against TestServer, by clicking through the screens and reading what the cards show.
 * The helpers hand screens over by hand: open builds the screen the host last started, back
 * returns a finished screen's result to its host, and idle then lets the main looper redraw.
 * averages renders the laid-out cards as a sorted subject=average map, which most assertions
 * compare. The long first test ends by logging the same user in on a fresh install to check which
 * grades come back after syncing.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import it.rentadex.ediary.activities.ArchivedTerms;
import it.rentadex.ediary.activities.GradeManage;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.TermView;
import it.rentadex.ediary.activities.UserLogin;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.database.GradesDatabaseHelper;
import it.rentadex.ediary.database.SubjectsDatabaseHelper;
import it.rentadex.ediary.fragments.Grades;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.objects.Grade;
import it.rentadex.ediary.objects.Subject;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

/** Grades and terms (fragments.Grades in the hub, GradeManage, ArchivedTerms, TermView) against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class GradesTest {

	private Application app;

	@Before
	public void setUp() {
		// Every test starts the stub server before it touches the application.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void gradesAndTermsFromTheHubComeBackOnASecondInstall() throws Exception {
		String user = "GradesTest_voti";
		// Two subjects that have no grades yet, so each average shows N.D.
		userWithSubjects(user, "Italiano", "Matematica");
		ActivityController<MainActivity> hubCtl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity hub = hubCtl.get();
		View cards = gradesOf(hub).getView();
		assertEquals("{Italiano=N.D., Matematica=N.D.}", averages(cards));

		// Three grades for two subjects from the FAB (spinner: 0 is "choose", then by name).
		for (String[] g : new String[][]{{"2", "6"}, {"2", "8"}, {"1", "5"}}) {
			cards.findViewById(R.id.fab).performClick();
			// The FAB starts GradeManage, and open builds it from the intent the hub started.
			GradeManage form = open(hub);
			((Spinner) form.findViewById(R.id.spinner_materia)).setSelection(Integer.parseInt(g[0]));
			((EditText) form.findViewById(R.id.nb_voto)).setText(g[1]);
			((CheckBox) form.findViewById(R.id.check_scritto)).setChecked(true);
			form.findViewById(R.id.select_date).performClick();
			// The picker is a DialogFragment tagged datePicker; a fixed date is set on it and
			// confirmed.
			DatePickerDialog picker = (DatePickerDialog) dialog(form, "datePicker");
			picker.updateDate(2024, Calendar.OCTOBER, 15);
			dialogButton(picker);
			save(hub, form);
		}
		// Spinner positions 2, 2 and 1 give Matematica 6 and 8 and Italiano 5, so the averages are
		// (6 + 8) / 2 = 7.00 and 5.00.
		assertEquals("{Italiano=5.00, Matematica=7.00}", averages(cards));

		// Edit one (8 -> 9), delete another (6).
		row(cards, "Matematica", "8.00").performClick();
		// Rows are found by their shown value, here 8.00, and tapping one opens GradeManage on
		// that grade.
		GradeManage form = open(hub);
		((EditText) form.findViewById(R.id.nb_voto)).setText("9");
		save(hub, form);
		// Matematica is now (6 + 9) / 2 = 7.50.
		assertEquals("{Italiano=5.00, Matematica=7.50}", averages(cards));
		row(cards, "Matematica", "6.00").performClick();
		form = open(hub);
		shadowOf(form).clickMenuItem(R.id.actionbar_elimina_voto);
		confirm(form, "elimina_voto");
		// Deleting finishes the form, so its result is handed back just as after a save.
		back(hub, form);
		// Only the 9 is left in Matematica.
		assertEquals("{Italiano=5.00, Matematica=9.00}", averages(cards));

		// Archive the term under a name: the dialog's button reaches Grades through the hub.
		ArchivedTerms archive = archiveAs(hub, "Primo quadrimestre");
		// Archiving moves the current grades into the named term, so the cards fall back to N.D.
		assertEquals("{Italiano=N.D., Matematica=N.D.}", averages(cards));
		assertEquals("[Primo quadrimestre]", names(archive));
		archiveRow(archive, 0).performClick();
		// Tapping the row starts TermView for that term; its title is the term's name, and its
		// cards keep the archived averages.
		TermView term = Robolectric.buildActivity(TermView.class, shadowOf(archive).getNextStartedActivity()).setup().get();
		assertEquals("Primo quadrimestre", term.getTitle().toString());
		assertEquals("{Italiano=5.00, Matematica=9.00}", averages(term.getWindow().getDecorView()));

		// Rename it.
		termMenu(archive, 0, R.id.context_menu_edit);
		((EditText) dialog(archive, "rinomina_quadrimestre").findViewById(R.id.term_name)).setText("Primo periodo");
		confirm(archive, "rinomina_quadrimestre");
		assertEquals("[Primo periodo]", names(archive));

		// A grade put in the archived term from the term chooser (now shown) stays out of the current cards.
		cards.findViewById(R.id.fab).performClick();
		form = open(hub);
		Spinner terms = form.findViewById(R.id.spinner_quadrimestre);
		// With one archived term, the form shows a term chooser holding two entries.
		assertEquals(View.VISIBLE, terms.getVisibility());
		assertEquals(2, terms.getCount());
		// Position 1 is not the current term: the 9 for Matematica (spinner position 2) leaves the
		// current cards at N.D.
		terms.setSelection(1);
		fillWritten(form, 2, "9");
		save(hub, form);
		assertEquals("{Italiano=N.D., Matematica=N.D.}", averages(cards));

		// A second term, archived with a grade the term chooser leaves current.
		cards.findViewById(R.id.fab).performClick();
		form = open(hub);
		((Spinner) form.findViewById(R.id.spinner_materia)).setSelection(2);
		// The down arrow on an empty value gives 6, as the Matematica 6.00 that follows shows; the
		// date is left as the picker opens it.
		form.findViewById(R.id.nb_arrowDown).performClick();
		((CheckBox) form.findViewById(R.id.check_orale)).setChecked(true);
		form.findViewById(R.id.select_date).performClick();
		dialogButton(dialog(form, "datePicker"));
		save(hub, form);
		assertEquals("{Italiano=N.D., Matematica=6.00}", averages(cards));
		// Both terms are listed, the renamed one first.
		archive = archiveAs(hub, "Secondo");
		assertEquals("[Primo periodo, Secondo]", names(archive));
		TestServer.sync();
		// Later edits must fall in a later second than the upload to count as out of sync.
		Thread.sleep(1100);

		// Delete the second term, move the first back to current.
		termMenu(archive, 1, R.id.context_menu_delete);
		// Position 1 is Secondo, so its oral 6 goes with it; Primo periodo is then made current
		// again.
		confirm(archive, "elimina_quadrimestre");
		termMenu(archive, 0, R.id.context_menu_unarchive);
		confirm(archive, "porta_a_corrente");
		// With no archived term left, the empty-state container is shown.
		assertTrue(archive.findViewById(R.id.noTermsContainer).isShown());
		archive.onBackPressed();
		back(hub, archive);
		// The current term is now Primo periodo: Italiano 5, and for Matematica the 9 plus the 9
		// added to that term, (9 + 9) / 2 = 9.00.
		assertEquals("{Italiano=5.00, Matematica=9.00}", averages(cards));
		TestServer.sync();
		// The hub is torn down before the install is switched.
		hubCtl.pause().stop().destroy();

		// The same user on a new, empty install gets them back after its first sync.
		TestServer.newInstall();
		UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
		((EditText) login.findViewById(R.id.logUsername)).setText(user);
		((EditText) login.findViewById(R.id.logEmail)).setText("password");
		login.findViewById(R.id.logSubmit).performClick();
		// The login is synced before the hub is built from the intent the login starts, and the
		// hub syncs again before its cards are read.
		TestServer.sync();
		MainActivity hub2 = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		TestServer.sync();
		assertEquals("{Italiano=5.00, Matematica=9.00}", averages(gradesOf(hub2).getView()));
		// No archived term reaches the new install: one term was deleted and the other made
		// current before the last sync.
		assertTrue(GradesDatabaseHelper.getTerms(new Database(app)).isEmpty());
	}

	@Test
	public void gradeManageRefusesAGradeWithNoValue() {
		// There is no sign-up here: the subject is only inserted locally, and the form is built
		// directly, without a host.
		Database db = new Database(app);
		SubjectsDatabaseHelper.insertSubject(new Subject(null, null, "Storia", "#795548", "", false, null, null), false, db);
		GradeManage form = Robolectric.buildActivity(GradeManage.class).setup().get();
		((Spinner) form.findViewById(R.id.spinner_materia)).setSelection(1);
		((CheckBox) form.findViewById(R.id.check_orale)).setChecked(true);
		form.findViewById(R.id.select_date).performClick();
		dialogButton(dialog(form, "datePicker"));

		shadowOf(form).clickMenuItem(R.id.actionbar_salva_voto);

		// Saving with no value keeps the form open, puts the seleziona_voto error on the value
		// field and stores no grade.
		assertFalse(form.isFinishing());
		assertEquals(form.getString(R.string.seleziona_voto), ((EditText) form.findViewById(R.id.nb_voto)).getError().toString());
		assertTrue(GradesDatabaseHelper.getUnsyncedGrades(db).isEmpty());

		// A grade begun with its decimal point is no value yet either.
		((EditText) form.findViewById(R.id.nb_voto)).setText(".");
		shadowOf(form).clickMenuItem(R.id.actionbar_salva_voto);
		assertFalse(form.isFinishing());
		assertEquals(form.getString(R.string.seleziona_voto), ((EditText) form.findViewById(R.id.nb_voto)).getError().toString());
	}

	@Test
	public void aGradeForASubjectWhoseCardWasNeverShownReachesItsCard() {
		String[] names = new String[30];
		// %02d pads to two digits, from Materia 01 to Materia 30, so the names sort in number
		// order and Materia 30 sits at spinner position 30.
		for (int i = 0; i < names.length; i++)
			names[i] = String.format("Materia %02d", i + 1);
		userWithSubjects("GradesTest_molte", names);
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		View cards = gradesOf(hub).getView();
		// With 30 cards, the last one is not laid out yet, so averages leaves it out.
		assertFalse(averages(cards).contains("Materia 30"));

		cards.findViewById(R.id.fab).performClick();
		GradeManage form = open(hub);
		fillWritten(form, 30, "7");
		save(hub, form);
		RecyclerView list = cards.findViewById(R.id.rvCardMaterieVoti);
		// Materia 30 is card index 29; scrolling there binds it, and it shows 7.00.
		list.scrollToPosition(29);
		assertTrue(averages(cards).contains("Materia 30=7.00"));

		// Cards bound again, on the way back, keep one divider each.
		list.scrollToPosition(0);
		idle();
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(1, ((RecyclerView) list.getChildAt(i).findViewById(R.id.rvVoti)).getItemDecorationCount());
	}

	@Test
	public void aCurrentGradeDownloadedBesideAnUnsyncedTermStaysCurrent() {
		// A current grade of this user reaches the server from one install.
		String user = "GradesTest_scarica";
		userWithSubjects(user, "Storia");
		Database db = new Database(app);
		insertGrade(db, 7f);
		// The 7 is sent from this install before the switch; the sync runs the task queued first.
		ApiManager.addFirst(app, 13, new SyncTaskOptions());
		TestServer.sync();

		// Another install of the same user archives a grade of its own, and a download (task 14)
		// lands before that term is committed, as when it was already under way.
		TestServer.newInstall();
		db = new Database(app);
		// The same user's credentials are stored directly, without a new sign-up.
		PreferencesManager prefs = new PreferencesManager(app);
		prefs.putString(PreferenceKey.LOGIN_USERNAME.getKey(), user);
		prefs.putString(PreferenceKey.LOGIN_PASSWORD.getKey(), "password");
		// Each task is queued and synced before the next one is queued, so they run one at a time
		// in this order.
		ApiManager.addFirst(app, 2, new SyncTaskOptions());
		TestServer.sync();
		ApiManager.addFirst(app, 8, new SyncTaskOptions());
		TestServer.sync();
		insertGrade(db, 4f);
		// The 4 is archived into Locale only on this device, so task 14 runs while that term
		// exists here alone.
		GradesDatabaseHelper.archiveTerm("Locale", db);
		ApiManager.addFirst(app, 14, new SyncTaskOptions());
		TestServer.sync();

		Subject storia = SubjectsDatabaseHelper.getSubjects(db).get(0);
		// One current grade remains, the downloaded 7, while the local 4 stays in Locale.
		assertEquals(1, GradesDatabaseHelper.countUnarchivedGrades(db));
		assertEquals(7f, GradesDatabaseHelper.getSubjectGrades(storia, db).getGrades().get(0).getGrade(), 0f);
	}

	/** Signs up with a new class, then adds the subjects and uploads them as the Subjects screen does (task 7). */
	private void userWithSubjects(String user, String... names) {
		TestServer.signUp(user, null);
		Database db = new Database(app);
		for (String name : names) {
			SubjectsDatabaseHelper.insertSubject(new Subject(null, null, name, "#3F51B5", "", false, null, null), false, db);
		}
		// The helper's own Database handle is closed before the queued task runs.
		db.close();
		ApiManager.addFirst(app, 7, new SyncTaskOptions());
		TestServer.sync();
	}

	private static void insertGrade(Database db, float value) {
		Subject subject = SubjectsDatabaseHelper.getSubjects(db).get(0);
		// A grade for the first listed subject, dated now, carrying the given value.
		GradesDatabaseHelper.insertGrade(new Grade(null, null, null, subject, new Date(), new Date(), value, 2, false, null, null, null), false, db);
	}

	private static void idle() {
		// Advances the main looper by 100 ms, so posted layout and fragment work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static Grades gradesOf(MainActivity hub) {
		((BottomNavigationView) hub.findViewById(R.id.navigazione_sezioni)).setSelectedItemId(R.id.sezione_voti);
		// Selecting the grades tab and idling lets its fragment attach before the search.
		idle();
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f instanceof Grades) {
				return (Grades) f;
			}
		}
		throw new AssertionError("no Grades section");
	}

	/** Each card's subject and average, as shown. */
	private static String averages(View root) {
		// Idles first, so changes from a handed-back result are drawn. Only cards laid out as
		// RecyclerView children are read, so what appears depends on the screen size in the
		// class's Config. The TreeMap sorts by subject, giving for example {Italiano=5.00,
		// Matematica=7.00} whatever the card order.
		idle();
		RecyclerView list = root.findViewById(R.id.rvCardMaterieVoti);
		Map<String, String> out = new TreeMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			out.put(((TextView) card.findViewById(R.id.materia)).getText().toString(),
					((TextView) card.findViewById(R.id.media)).getText().toString());
		}
		return out.toString();
	}

	/** The row showing that value in that subject's card. */
	private static View row(View root, String subject, String value) {
		// Like averages, this searches only laid-out cards and rows. The value must match the
		// shown text, such as 8.00, or the search ends in an AssertionError.
		RecyclerView list = root.findViewById(R.id.rvCardMaterieVoti);
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			if (subject.equals(((TextView) card.findViewById(R.id.materia)).getText().toString())) {
				RecyclerView rows = card.findViewById(R.id.rvVoti);
				for (int j = 0; j < rows.getChildCount(); j++) {
					if (value.equals(((TextView) rows.getChildAt(j).findViewById(R.id.voto)).getText().toString())) {
						return rows.getChildAt(j);
					}
				}
			}
		}
		throw new AssertionError("no " + value + " in " + subject);
	}

	private static GradeManage open(AppCompatActivity host) {
		// The host's next started intent is taken from its queue, so each open must follow exactly
		// one start.
		return Robolectric.buildActivity(GradeManage.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** A written grade of that value for the subject at that spinner position, dated as the picker opens. */
	private static void fillWritten(GradeManage form, int subject, String value) {
		((Spinner) form.findViewById(R.id.spinner_materia)).setSelection(subject);
		((EditText) form.findViewById(R.id.nb_voto)).setText(value);
		((CheckBox) form.findViewById(R.id.check_scritto)).setChecked(true);
		form.findViewById(R.id.select_date).performClick();
		dialogButton(dialog(form, "datePicker"));
	}

	private static void save(AppCompatActivity host, GradeManage form) {
		// Saving must finish the form; back asserts that and returns the result to the host.
		shadowOf(form).clickMenuItem(R.id.actionbar_salva_voto);
		back(host, form);
	}

	/** Hands the finished screen's result to the screen that started it. */
	private static void back(AppCompatActivity host, AppCompatActivity screen) {
		assertTrue(screen.isFinishing());
		// Robolectric does not route results on its own, so the screen's own intent, result code
		// and data are passed to the host by hand.
		shadowOf(host).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	private static ArchivedTerms archiveAs(MainActivity hub, String name) {
		// The archive menu asks for a name in the archivia_periodo dialog. Confirming starts
		// ArchivedTerms from the hub, and it is built here.
		shadowOf(hub).clickMenuItem(R.id.archivia);
		((EditText) dialog(hub, "archivia_periodo").findViewById(R.id.term_name)).setText(name);
		confirm(hub, "archivia_periodo");
		ArchivedTerms archive = Robolectric.buildActivity(ArchivedTerms.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		idle();
		return archive;
	}

	private static View archiveRow(ArchivedTerms archive, int position) {
		idle();
		// The row must be laid out, since findViewHolderForAdapterPosition returns null otherwise.
		return ((RecyclerView) archive.findViewById(R.id.rvTerms)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String names(ArchivedTerms archive) {
		idle();
		RecyclerView list = archive.findViewById(R.id.rvTerms);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.nome_quadrimestre)).getText().toString());
		}
		return out.toString();
	}

	/** Long press on a term, then the chosen context menu entry. */
	private static void termMenu(ArchivedTerms archive, int position, int item) {
		// The long click comes first; the item is then passed straight to onContextItemSelected
		// instead of being picked from a shown menu.
		archiveRow(archive, position).performLongClick();
		archive.onContextItemSelected(new RoboMenuItem(item));
	}

	private static Dialog dialog(AppCompatActivity activity, String tag) {
		// Idles so that a dialog shown through a fragment transaction is attached before the
		// lookup.
		idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * DatePickerDialog extends the framework AlertDialog, not the support one that confirm casts
	 * to.
	 */
	private static void dialogButton(Dialog dialog) {
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void confirm(AppCompatActivity activity, String tag) {
		((AlertDialog) dialog(activity, tag)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
