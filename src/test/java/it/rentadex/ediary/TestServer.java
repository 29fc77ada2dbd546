package it.rentadex.ediary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.rentadex.ediary.networking.ApiService;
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
			if (ApiService.class.getName().equals(next.getComponent().getClassName())) {
				service.onStartCommand(next, 0, i);
			}
		}
		throw new AssertionError("the sync queue never emptied");
	}
}
