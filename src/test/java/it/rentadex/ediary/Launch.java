package it.rentadex.ediary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import it.rentadex.ediary.activities.MainActivity;
import it.rentadex.ediary.activities.Welcome;

/**
 * The start command: launches the launcher activity against the stub server and writes what its
 * first screen shows (texts and a drawing) under target/start/: Welcome for a new user, and the hub
 * that Welcome goes on to for a user already signed in with a class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void welcomeShowsItsFirstScreen() throws Exception {
		TestServer.start();
		Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();

		String texts = write(activity, "welcome");

		assertTrue(texts, activity.findViewById(R.id.button1).isShown());
		assertTrue(activity.findViewById(R.id.button2).isShown());
		assertTrue(activity.findViewById(R.id.button3).isShown());
	}

	@Test
	public void aUserWithAClassGoesOnToTheHub() throws Exception {
		TestServer.start();
		TestServer.signUp("Launch_utente", null);
		Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		TestServer.sync();
		Activity hub = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestServer.sync();

		String texts = write(hub, "hub");

		assertTrue(texts, hub.findViewById(R.id.noHomeworkContainer).isShown());
	}

	/** Writes the screen's texts and its drawing under target/start/, and returns the texts. */
	private static String write(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		File dir = new File("target/start");
		dir.mkdirs();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
			out.print(texts);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
