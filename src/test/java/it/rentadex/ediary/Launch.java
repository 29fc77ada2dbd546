package it.rentadex.ediary;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import it.rentadex.ediary.activities.Welcome;

/**
 * The start command: launches the launcher activity against the stub server and writes what its
 * first screen shows (texts and a drawing) under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void welcomeShowsItsFirstScreen() throws Exception {
		TestServer.start();
		Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();
		View root = activity.getWindow().getDecorView();

		File dir = new File("target/start");
		dir.mkdirs();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		try (PrintWriter out = new PrintWriter(new File(dir, "welcome.txt"), "UTF-8")) {
			out.print(texts);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(new File(dir, "welcome.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertTrue(texts.toString(), activity.findViewById(R.id.button1).isShown());
		assertTrue(activity.findViewById(R.id.button2).isShown());
		assertTrue(activity.findViewById(R.id.button3).isShown());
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
