/*
 * Robolectric tests that drive the app's screens end to end against TestServer: each test starts
 * at Welcome and walks through registration, class creation or joining, the hub, Settings or the
 * Facebook SDK login. Because every screen is built by hand, launch() and next() keep the task
 * list in step with what Android would do, and the tests read the dialogs that the screens leave
 * in their support fragment managers by tag. Each action that goes through TestServer is followed
 * by TestServer.sync() before its outcome is checked.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import it.rentadex.ediary.activities.ClassJoin;
import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Settings;
import it.rentadex.ediary.activities.UserRegistration;
import it.rentadex.ediary.activities.Welcome;
import it.rentadex.ediary.fragments.Diary;
import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.statics.ClientStatus;

/** From the launcher to the hub: register, create or join a class, the hub, Settings, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {

	/**
	 * Read in the tests to compare what ClientStatus and ApiManager stored against what the
	 * screens show.
	 */
	private Application app;
	/** The screens in the task, as Android keeps them: the last one is on top. */
	private final List<ActivityController<?>> task = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from a freshly started TestServer.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aNewUserRegistersCreatesAClassSeesItsTokenAndLandsOnTheDiary() {
		ClassJoin join = registerFromWelcome("HubTest_anna");
		field(join, R.id.nome_classe_nuova).setText("3B");
		field(join, R.id.scuola_classe_nuova).setText("Liceo");
		field(join, R.id.citta_classe_nuova).setText("Roma");
		join.findViewById(R.id.crea_classe).performClick();
		TestServer.sync();

		// The class was created only if ClassJoin left a dialog under this tag after the sync.
		AlertDialog created = dialog(join, "classe_registrata");
		String token = ((TextView) created.findViewById(R.id.regDialog_token)).getText().toString();
		assertFalse(token.isEmpty());
		// The token shown in the dialog must be the one ClientStatus kept for the device.
		assertEquals(ClientStatus.getClassToken(app), token);
		click(created, DialogInterface.BUTTON_POSITIVE);
		assertDiaryShown(next(MainActivity.class));
	}

	@Test
	public void aSecondUserJoinsWithTheTokenAfterAWrongOneShowsItsError() {
		// signUp returns the token that a second user can type into the join field.
		String token = TestServer.signUp("HubTest_bruno", null);
		TestServer.newInstall();
		ClassJoin join = registerFromWelcome("HubTest_carla");

		// A code the server does not know must bring up the error dialog, not the confirmation.
		field(join, R.id.codice_classe_unisciti).setText("NONESISTE");
		join.findViewById(R.id.unisciti_classe).performClick();
		TestServer.sync();
		AlertDialog error = dialog(join, "errore_classe");
		assertEquals(app.getString(R.string.CodeNotFound),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// Closing the error dialog leaves ClassJoin on top, so the same screen is used for the
		// second try.
		click(error, DialogInterface.BUTTON_POSITIVE);

		field(join, R.id.codice_classe_unisciti).setText(token);
		join.findViewById(R.id.unisciti_classe).performClick();
		TestServer.sync();
		// Joining needs two round trips: one finds the class and opens the confirmation, the
		// other, after OK, joins it.
		click(dialog(join, "conferma_classe"), DialogInterface.BUTTON_POSITIVE);
		TestServer.sync();
		assertDiaryShown(next(MainActivity.class));
		assertEquals(token, ClientStatus.getClassToken(app));
	}

	@Test
	public void aUserWithAClassGoesStraightToTheHubWhoseSettingsTurnSyncOff() {
		TestServer.signUp("HubTest_dario", null);
		launch(Welcome.class);
		// Welcome starts MainActivity itself for a user signed up with a class, with no ClassJoin
		// step in between.
		MainActivity main = next(MainActivity.class);
		assertDiaryShown(main);

		shadowOf(main).clickMenuItem(R.id.apri_impostazioni);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(2, settings.requestCode);
		Settings screen = Robolectric.buildActivity(Settings.class, settings.intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		// Sync is expected on before the preference is touched and off after it is changed.
		assertTrue(ApiManager.isSyncEnabled(app));
		((CheckBoxPreference) fragment.findPreference("preference_sync_enabled")).setChecked(true);
		assertFalse(ApiManager.isSyncEnabled(app));
	}

	@Test
	public void facebookLoginThroughTheSdkSignsInOnTheServerAndOpensClassJoin() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Welcome welcome = launch(Welcome.class);
		welcome.findViewById(R.id.button3).performClick();
		ShadowActivity.IntentForResult login = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

		// The SDK's login screen shows Facebook's page in its WebDialog; Facebook's server is not
		// here, so the test gives the dialog the redirect that server sends after the user accepts.
		task.get(0).pause().stop();
		// Built with the very intent Welcome started, so the SDK screen gets the login request it
		// was sent.
		ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, login.intent);
		// setCallingActivity makes Welcome the screen FacebookActivity answers to when it sets its
		// result.
		shadowOf(facebook.get()).setCallingActivity(new ComponentName(welcome, Welcome.class));
		facebook.setup();
		// Lets the SDK finish opening its WebDialog, which ShadowDialog then reports as the latest
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Field webViewField = WebDialog.class.getDeclaredField("webView");
		webViewField.setAccessible(true);
		WebView page = (WebView) webViewField.get(ShadowDialog.getLatestDialog());
		// The payload is URL-safe Base64 with no padding, the form the second part of a signed
		// request takes; the part before the dot is a fixed literal.
		String user = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"user_id\":\"HubTest_42\"}".getBytes("UTF-8"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token=HubTest_fbtoken"
				+ "&expires_in=3600&signed_request=firma." + user + "&granted_scopes=public_profile%2Cemail&denied_scopes=");
		shadowOf(Looper.getMainLooper()).idle();
		// The SDK ends its screen only after it has handled the redirect.
		assertTrue(facebook.get().isFinishing());

		// Screens built by separate controllers do not pass results to each other, so the result
		// is handed to Welcome by hand.
		shadowOf(welcome).receiveResult(login.intent, shadowOf(facebook.get()).getResultCode(), shadowOf(facebook.get()).getResultIntent());
		facebook.pause().stop().destroy();
		// task.get(0) is Welcome, the only screen added since this test began, and resuming it
		// lets it act on the login result.
		task.get(0).restart().resume();
		TestServer.sync();
		next(ClassJoin.class);
		assertTrue(ClientStatus.isLogged(app));
		assertNotNull(ClientStatus.getUsername(app));
	}

	/** From the launcher: Welcome, the register button, the form sent, up to ClassJoin. */
	private ClassJoin registerFromWelcome(String username) {
		// launch() puts Welcome in the task first, so next() can read the intent the register
		// button started.
		launch(Welcome.class).findViewById(R.id.button2).performClick();
		UserRegistration registration = next(UserRegistration.class);
		field(registration, R.id.logUsername).setText(username);
		field(registration, R.id.logEmail).setText(username + "@hub.test");
		field(registration, R.id.regPassword).setText("segreta");
		registration.findViewById(R.id.regSubmit).performClick();
		TestServer.sync();
		return next(ClassJoin.class);
	}

	private <T extends android.app.Activity> T launch(Class<T> screen) {
		// setup() takes the screen through create, start and resume and makes it visible before
		// the test touches it.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		task.add(controller);
		return controller.get();
	}

	/**
	 * Starts the screen that the one on top asked for, as Android would: the one on top is paused
	 * and stopped, or, for a new task (CLEAR_TASK), every screen in the task is finished.
	 */
	private <T extends android.app.Activity> T next(Class<T> expected) {
		ActivityController<?> top = task.get(task.size() - 1);
		// Fails with the expected screen's name when the top screen started nothing.
		Intent intent = shadowOf(top.get()).getNextStartedActivity();
		assertNotNull(expected.getSimpleName() + " not started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		top.pause().stop();
		// Example: with Welcome and UserRegistration in the task and CLEAR_TASK set, both are
		// destroyed and the list then holds only the new screen.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			for (ActivityController<?> screen : task) {
				screen.destroy();
			}
			task.clear();
		}
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		task.add(controller);
		return controller.get();
	}

	private static AlertDialog dialog(AppCompatActivity screen, String tag) {
		// A tag that names no fragment fails the assertion below, and a fragment that is not a
		// DialogFragment throws on the cast.
		DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, fragment);
		return (AlertDialog) fragment.getDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as starting the next screen,
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertDiaryShown(MainActivity main) {
		// Syncs first so the diary has its server data before the fragment and its refresh view
		// are checked.
		TestServer.sync();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("sezione_diario") instanceof Diary);
		// isShown requires the view and all its ancestors to be visible, not only the view itself.
		assertTrue(main.findViewById(R.id.swipeRefresh).isShown());
	}

	private static EditText field(android.app.Activity screen, int id) {
		// Gives null when the id is not in the screen's layout, and throws when the view there is
		// not an EditText.
		return (EditText) screen.findViewById(id);
	}
}
