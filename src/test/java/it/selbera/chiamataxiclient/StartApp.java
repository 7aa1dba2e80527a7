/*
 * Starts the control-centre process and points the app's settings at its port, then builds
 * ActivityMain through its full lifecycle. It runs the main looper until the latest dialog is no
 * longer showing, draws the window's decor view into an ARGB bitmap and writes it as a PNG file.
 * Native graphics mode is what makes the drawing produce real pixels.
 */
package it.selbera.chiamataxiclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (`mvn test -Dtest=StartApp`), not a test: the host creates the
 * Application and ActivityMain as Android does, against the control-centre stand-in, lets the
 * screen settle and saves it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		try (StandIn controlCenter = StandIn.controlCenter()) {
			// Done before the activity is built, so the settings it is built with hold this
			// process's port.
			TestSupport.pointAt(controlCenter.port);
			Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			// The latest dialog is read again on every pass, so the wait ends once whichever
			// dialog was shown last has closed.
			TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's size after setup has laid it out.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File("target/screenshot.png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot saved to " + file.getAbsolutePath());
		}
	}
}
