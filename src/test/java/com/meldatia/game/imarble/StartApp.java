/*
 * Launches MarbleActivity once in Robolectric with native graphics, so the views are really drawn,
 * and saves the window's pixels as a PNG to look at. It asserts nothing, so it fails only if the
 * launch, the drawing or the file write throws.
 */
package com.meldatia.game.imarble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the phone and creates MarbleActivity as a launcher does,
 * then the first screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MarbleActivity activity = Robolectric.buildActivity(MarbleActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// ARGB_8888 keeps full colour and alpha, at the size the window was laid out with.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative, so the file lands under the directory the tests run in, and the
		// target folder must exist or FileOutputStream throws.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MarbleActivity's screen: " + file.getAbsolutePath());
	}
}
