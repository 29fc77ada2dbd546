package it.rentadex.ediary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import it.rentadex.ediary.networking.ApiManager;
import it.rentadex.ediary.networking.ApiService;
import it.rentadex.ediary.networking.SyncTaskOptions;
import it.rentadex.ediary.preferences.PreferenceKey;
import it.rentadex.ediary.preferences.PreferencesManager;
import stubserver.StubServer;

/**
 * Joins the app to the stub server in tests: starts it once on a free loopback port, points the
 * app at it through the ediary.server property, and runs the tasks that the app queues for
 * ApiService, as Android would, until nothing is left to do.
 */
public final class TestServer {

	private static StubServer server;
	private static Application serviceApp;
	private static ApiService service;

	private TestServer() {
	}

	/** Call before the app's code runs (ApiManager reads the property once). */
	public static synchronized StubServer start() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("ediary.server", server.url());
		}
		// Android starts the providers the manifest declares with the app's process; Robolectric does not.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.rentadex.ediary.firebaseinitprovider");
		// The workers' background part runs at once; their results come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/** Delivers every ApiService start to one service and idles the main looper until both are quiet. */
	public static void sync() {
		Application app = RuntimeEnvironment.getApplication();
		if (serviceApp != app) {
			serviceApp = app;
			service = Robolectric.setupService(ApiService.class);
		}
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			if (next.getComponent() != null && ApiService.class.getName().equals(next.getComponent().getClassName())) {
				service.onStartCommand(next, 0, i);
			}
		}
		throw new AssertionError("the sync queue never emptied");
	}

	/**
	 * Signs up a new user through the app's own tasks, as the registration screen does (task 3),
	 * then joins the class with that token (task 6), or creates a class when it is null (task 4).
	 * A test that starts on another screen uses it to stand where that screen's user stands.
	 * @return the class token
	 */
	public static String signUp(String username, String classToken) {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesManager prefs = new PreferencesManager(app);
		prefs.putString(PreferenceKey.REG_USERNAME.getKey(), username);
		prefs.putString(PreferenceKey.REG_EMAIL.getKey(), username + "@example.com");
		prefs.putString(PreferenceKey.REG_PASSWORD.getKey(), "password");
		ApiManager.addFirst(app, 3, new SyncTaskOptions());
		sync();
		if (classToken == null) {
			prefs.putString(PreferenceKey.CLASS_NAME.getKey(), "3A");
			prefs.putString(PreferenceKey.CLASS_SCHOOL.getKey(), "Liceo");
			prefs.putString(PreferenceKey.CLASS_LOCATION.getKey(), "Roma");
			ApiManager.addFirst(app, 4, new SyncTaskOptions());
		} else {
			prefs.putString(PreferenceKey.CLASS_TEMP_TOKEN.getKey(), classToken);
			ApiManager.addFirst(app, 6, new SyncTaskOptions());
		}
		sync();
		return prefs.getString(PreferenceKey.CLASS_TOKEN.getKey());
	}

	/**
	 * Leaves this install as a new one on the same device (prefs, database and queue emptied), so
	 * a second user can sign up in the same test.
	 */
	public static void newInstall() {
		Application app = RuntimeEnvironment.getApplication();
		new PreferencesManager(app).clearAllPreferences();
		new it.rentadex.ediary.database.Database(app).reset();
		serviceApp = null;
	}

	/**
	 * What another device sends the server with its user's token (a classmate's, or this user's
	 * other device): the form posted to that API endpoint, as its sync task posts it.
	 */
	public static void postAs(String token, String api, String form) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(ApiManager.API_PATH + api).openConnection();
		post.setRequestProperty("Authorization", "Bearer " + token);
		post.setDoOutput(true);
		post.getOutputStream().write(form.getBytes("UTF-8"));
		assertEquals(200, post.getResponseCode());
	}
}
