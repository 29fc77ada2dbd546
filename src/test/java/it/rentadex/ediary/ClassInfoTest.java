/*
 * Drives the class-info screens as a user would, under Robolectric and against TestServer. Each
 * test signs users up, opens ClassInfo from MainActivity's menu through openClassInfo, then checks
 * what the screens show and what the preferences and the local Database hold. Two devices are
 * played on one JVM by calling TestServer.newInstall between sign-ups, so any screen opened
 * afterwards reads the later user's data. Every action whose outcome is checked is followed by
 * TestServer.sync before the assertions.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import it.rentadex.ediary.activities.ClassInfo;
import it.rentadex.ediary.activities.ClassInfoManage;
import it.rentadex.ediary.activities.ClassJoin;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.ProfileInfoManage;
import it.rentadex.ediary.database.ClassInfoDatabaseHelper;
import it.rentadex.ediary.database.Database;
import it.rentadex.ediary.objects.ClassActivity;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;

/** Class info (members, log, rename, leave) and the profile, reached from the hub. */
@RunWith(RobolectricTestRunner.class)
public class ClassInfoTest {

	/**
	 * The test application; the assertions read its default SharedPreferences and its Database.
	 */
	private Application app;

	@Before
	public void setUp() {
		// Runs before every test, ahead of any sign-up the test makes.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void membersListAndLogShowBothMembers() {
		// Signing up with no token returns a token that the second sign-up joins with, and
		// ClassInfo shows that token as the class code.
		String token = TestServer.signUp("ClassInfoTest_anna", null);
		// A fresh install in between makes bruno a second device, so the ClassInfo opened below is
		// bruno's.
		TestServer.newInstall();
		TestServer.signUp("ClassInfoTest_bruno", token);

		ClassInfo info = openClassInfo();
		assertEquals(token, text(info, R.id.codice_classe_dati));
		info.findViewById(R.id.layoutPartecipantiContainer).performClick();
		// The members open in a dialog, so the list is read from the latest dialog and not from
		// the activity.
		ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_membri);
		assertEquals(2, members.getAdapter().getCount());
		String names = rows(members);
		// rows puts a space after each row, so with two members the text is "ClassInfoTest_anna
		// ClassInfoTest_bruno " in either order, and each name is matched up to its end.
		assertTrue(names, names.contains("ClassInfoTest_anna ") && names.contains("ClassInfoTest_bruno "));
		String log = rows((ListView) info.findViewById(R.id.activities_list));
		assertTrue(log, log.contains("ClassInfoTest_anna") && log.contains("ClassInfoTest_bruno"));
	}

	@Test
	public void renameReachesTheOtherMemberAndAWrongPasswordChangesNothing() {
		String token = TestServer.signUp("ClassInfoTest_carla", null);
		// Carla's preferences are copied before newInstall so they can be written back later,
		// standing in for her device after Dario's change.
		Map<String, ?> carla = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(app).getAll());
		TestServer.newInstall();
		TestServer.signUp("ClassInfoTest_dario", token);

		ClassInfo info = openClassInfo();
		shadowOf(info).clickMenuItem(R.id.modifica_dati_classe);
		IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
		// The edit screen is started for a result with this request code, and the test builds
		// ClassInfoManage itself from the captured intent.
		assertEquals(7, edit.requestCode);
		ActivityController<ClassInfoManage> manage = Robolectric.buildActivity(ClassInfoManage.class, edit.intent).setup();
		// The form starts from the stored name, which is 3A for a class made by TestServer.signUp,
		// as the check after the failed save also reads.
		assertEquals("3A", text(manage.get(), R.id.edit_nome_classe));
		((EditText) manage.get().findViewById(R.id.edit_nome_classe)).setText("4A");

		((EditText) manage.get().findViewById(R.id.edit_password_classe)).setText("sbagliata");
		shadowOf(manage.get()).clickMenuItem(R.id.actionbar_salva_dati_classe);
		TestServer.sync();
		// With the wrong password the screen stays open, puts an error on the password field and
		// leaves the stored name at 3A.
		assertFalse(manage.get().isFinishing());
		assertNotNull(((EditText) manage.get().findViewById(R.id.edit_password_classe)).getError());
		assertEquals("3A", PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), app));

		((EditText) manage.get().findViewById(R.id.edit_password_classe)).setText("password");
		shadowOf(manage.get()).clickMenuItem(R.id.actionbar_salva_dati_classe);
		TestServer.sync();
		assertTrue(manage.get().isFinishing());
		// Robolectric does not deliver the result by itself; passing the edit screen's result code
		// back is what makes ClassInfo show 4A.
		shadowOf(info).receiveResult(edit.intent, shadowOf(manage.get()).getResultCode(), null);
		assertEquals("4A", text(info, R.id.nome_classe_dati));

		// Carla's device, as she left it: task 16 brings the new name.
		TestServer.newInstall();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// SharedPreferences has no untyped put, so each value goes through the putter for its
		// type; only these four types are copied back.
		for (Map.Entry<String, ?> e : carla.entrySet()) {
			if (e.getValue() instanceof String) editor.putString(e.getKey(), (String) e.getValue());
			else if (e.getValue() instanceof Long) editor.putLong(e.getKey(), (Long) e.getValue());
			else if (e.getValue() instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) e.getValue());
			else if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
		}
		// commit writes before returning, so the ClassInfo opened next reads Carla's restored
		// session.
		editor.commit();
		// openClassInfo syncs, so Carla's screen picks up the name Dario set.
		assertEquals("4A", text(openClassInfo(), R.id.nome_classe_dati));
	}

	@Test
	public void leavingWipesTheClassAndLandsOnClassJoin() {
		TestServer.signUp("ClassInfoTest_elena", null);
		ClassInfo info = openClassInfo();
		// There is one member before leaving, so the zero checked afterwards shows that the table
		// was emptied.
		assertEquals(1, ClassInfoDatabaseHelper.getMembers(new Database(app)).size());

		info.findViewById(R.id.esci_dalla_classe).performClick();
		// Idling the main looper lets the confirmation DialogFragment's transaction run, so
		// findFragmentByTag can find it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("conferma_uscita_classe")).getDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestServer.sync();

		// After confirming, the next screen started is ClassJoin, and both the class token and the
		// class name are gone from the preferences.
		assertEquals(ClassJoin.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertNull(PreferencesManager.getString(PreferenceKey.CLASS_TOKEN.getKey(), app));
		assertNull(PreferencesManager.getString(PreferenceKey.CLASS_NAME.getKey(), app));
		assertEquals(0, ClassInfoDatabaseHelper.getMembers(new Database(app)).size());
	}

	@Test
	public void profileShowsTheStoredUser() {
		TestServer.signUp("ClassInfoTest_franco", null);
		ClassInfo info = openClassInfo();
		shadowOf(info).clickMenuItem(R.id.modifica_profilo);
		IntentForResult profile = shadowOf(info).getNextStartedActivityForResult();
		// The profile screen is also started for a result; the test builds it from the captured
		// intent and reads the stored user.
		assertEquals(6, profile.requestCode);
		ProfileInfoManage screen = Robolectric.buildActivity(ProfileInfoManage.class, profile.intent).setup().get();
		assertEquals("ClassInfoTest_franco", text(screen, R.id.profilo_username));
		assertEquals("ClassInfoTest_franco@example.com", text(screen, R.id.profilo_email));
	}

	@Test
	public void theLogShowsFiftyRowsAPageAgainAfterARefresh() {
		TestServer.signUp("ClassInfoTest_gino", null);
		Database db = new Database(app);
		// Entry i is dated i seconds after the epoch, so azione 0 is the oldest entry and azione
		// 119 the newest.
		for (int i = 0; i < 120; i++)
			ClassInfoDatabaseHelper.insertClassActivity(new ClassActivity(null, null, "azione " + i, new Date(i * 1000L)), db);
		// Synced just now, so the screen downloads nothing on opening.
		PreferencesManager.putLong(PreferenceKey.SYNC_CLASS_ACTIVITIES_DOWNLOAD.getKey(), System.currentTimeMillis() / 1000, app);
		ClassInfo info = Robolectric.buildActivity(ClassInfo.class).setup().get();
		ListView log = (ListView) info.findViewById(R.id.activities_list);

		// A page is 50 entries plus one row holding the show-more button, giving 51 and then 101;
		// at 120 every entry is shown and no extra row follows.
		assertEquals(51, log.getAdapter().getCount());
		showMore(log);
		assertEquals(101, log.getAdapter().getCount());
		showMore(log);
		assertEquals(120, log.getAdapter().getCount());
		// The last of the 120 rows is the oldest entry, so the log lists the newest first.
		assertEquals("azione 0", ((ClassActivity) log.getAdapter().getItem(119)).getAction());

		info.findViewById(R.id.refresh).performClick();
		TestServer.sync();
		// A refresh starts the log again at a single page.
		assertEquals(51, log.getAdapter().getCount());
		showMore(log);
		assertEquals(101, log.getAdapter().getCount());
		// With the newest first, position 0 is azione 119, so position 50 is azione 119 - 50 =
		// azione 69.
		assertEquals("azione 69", ((ClassActivity) log.getAdapter().getItem(50)).getAction());
	}

	private static void showMore(ListView log) {
		// The show-more button sits in the last row. That row is built fresh with getView and a
		// null convertView, and clicking the button there grows the adapter.
		log.getAdapter().getView(log.getAdapter().getCount() - 1, null, log).findViewById(R.id.showMoreActivities).performClick();
	}

	/** From the hub's menu, as the user goes; the hub is left in the background. */
	private ClassInfo openClassInfo() {
		// MainActivity is set up first because ClassInfo is built from the intent its menu item
		// starts. The hub is then paused and stopped, and ClassInfo is synced before it is
		// returned.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.apri_dati_classe);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		ClassInfo info = Robolectric.buildActivity(ClassInfo.class, intent).setup().get();
		TestServer.sync();
		return info;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first line of each row, as the list draws it. */
	private static String rows(ListView list) {
		// Each row is inflated with a null convertView and its second_row TextView is read; a
		// space follows every entry, the last one included.
		ListAdapter adapter = list.getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			out.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.second_row)).getText()).append(' ');
		return out.toString();
	}
}
