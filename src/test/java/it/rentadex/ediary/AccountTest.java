/*
 * Drives the account screens in Robolectric against a stub server started before each test. Each
 * helper builds a screen, fills its fields, clicks its button and calls TestServer.sync() so the
 * network work has finished before anything is asserted. TestServer.newInstall() simulates a fresh
 * device, so a later login has to get the username back from the server. The token tests check
 * that a task survives both an expired token and a first token fetch. Each test uses its own
 * usernames and e-mails.
 */
package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.rentadex.ediary.activities.ClassInfoManage;
import it.rentadex.ediary.activities.ClassJoin;
import it.rentadex.ediary.activities.UserLogin;
import it.rentadex.ediary.activities.UserRegistration;
import it.rentadex.ediary.statics.ClientStatus;
import stubserver.StubServer;

/** Register, log in and the OAuth2 token, from the screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StubServer server;
	private Application app;

	@Before
	public void setUp() {
		// A server is started before every test so that each test talks to a stub server.
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void registrationThenLoginOnANewInstallReachClassJoin() {
		// A successful registration moves straight on to joining a class and stores the chosen
		// username.
		UserRegistration registration = register("AccountTest_anna", "anna@account.test");
		assertStarted(ClassJoin.class, registration);
		assertEquals("AccountTest_anna", ClientStatus.getUsername(app));

		// The new install has no stored username, so the one asserted after login must come from
		// the server's answer to a login by e-mail.
		TestServer.newInstall();
		UserLogin login = logIn("anna@account.test", "segreta");
		assertStarted(ClassJoin.class, login);
		assertEquals("AccountTest_anna", ClientStatus.getUsername(app));
	}

	@Test
	public void wrongPasswordAndTakenUsernameShowTheirErrors() {
		assertStarted(ClassJoin.class, register("AccountTest_bea", "bea@account.test"));
		TestServer.newInstall();

		// A wrong password starts no screen, puts the same error on both fields and leaves the
		// user logged out.
		UserLogin login = logIn("AccountTest_bea", "sbagliata");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(app.getString(R.string.login_fallito), field(login, R.id.logEmail).getError().toString());
		assertEquals(app.getString(R.string.login_fallito), field(login, R.id.logUsername).getError().toString());
		assertNull(ClientStatus.getUsername(app));

		// The username is taken even though the e-mail is new, and only the username field shows
		// the error.
		UserRegistration registration = register("AccountTest_bea", "bea2@account.test");
		assertNull(shadowOf(registration).getNextStartedActivity());
		assertEquals(app.getString(R.string.username_occupato),
				field(registration, R.id.logUsername).getError().toString());
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheTaskRetried() {
		register("AccountTest_carlo", "carlo@account.test");
		// Both sides are made to see the token as expired: the server rejects it and the stored
		// expiry is a second in the past.
		server.expireTokens();
		ClientStatus.storeOauth2TokenExpiry(System.currentTimeMillis() - 1000, app);
		// As on a device, a task's network part ends after its caller has returned.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));

		ClassJoin join = Robolectric.buildActivity(ClassJoin.class).setup().get();
		field(join, R.id.nome_classe_nuova).setText("4B");
		// Creating class "4B" needs a valid token, so the task has to refresh the token first and
		// then run again.
		join.findViewById(R.id.crea_classe).performClick();
		TestServer.sync();

		// A stored class token and the "classe_registrata" dialog show the task completed after
		// the refresh.
		assertNotNull(ClientStatus.getClassToken(app));
		assertNotNull(join.getSupportFragmentManager().findFragmentByTag("classe_registrata"));
	}

	@Test
	public void aTaskWithArgumentsKeepsThemWhileTheFirstTokenIsFetched() {
		// Nothing was registered in this test, so saving here is the first call that needs a
		// token.
		ClassInfoManage edit = Robolectric.buildActivity(ClassInfoManage.class).setup().get();
		field(edit, R.id.edit_nome_classe).setText("5C");
		field(edit, R.id.edit_password_classe).setText("segreta");
		// The save is a menu action, so it is clicked through the activity's shadow.
		shadowOf(edit).clickMenuItem(R.id.actionbar_salva_dati_classe);
		TestServer.sync();

		// The task ran with its arguments: the server's answer (no user on this new token) is shown.
		assertNotNull(ClientStatus.getOauth2Token(app));
		assertEquals(app.getString(R.string.password_errata),
				field(edit, R.id.edit_password_classe).getError().toString());
	}

	/**
	 * Returns the screen so callers can check which activity it started or which errors it set.
	 */
	private UserRegistration register(String username, String email) {
		UserRegistration screen = Robolectric.buildActivity(UserRegistration.class).setup().get();
		field(screen, R.id.logUsername).setText(username);
		field(screen, R.id.logEmail).setText(email);
		field(screen, R.id.regPassword).setText("segreta");
		screen.findViewById(R.id.regSubmit).performClick();
		TestServer.sync();
		return screen;
	}

	private UserLogin logIn(String login, String password) {
		UserLogin screen = Robolectric.buildActivity(UserLogin.class).setup().get();
		field(screen, R.id.logUsername).setText(login);
		// On the login screen the identifier goes into logUsername and the password into the field
		// with id logEmail.
		field(screen, R.id.logEmail).setText(password);
		screen.findViewById(R.id.logSubmit).performClick();
		TestServer.sync();
		return screen;
	}

	private static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so every call checks the
	 * next started activity.
	 */
	private static void assertStarted(Class<?> expected, Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}
}
