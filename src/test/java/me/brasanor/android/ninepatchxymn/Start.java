/*
 * Opens the file named by the image system property in EditorActivity under Robolectric, prints
 * its size, its regions in editor order and its margins, then draws the whole window into
 * target/screen.png. If the editor finishes instead, only a message is printed.
 */
package me.brasanor.android.ninepatchxymn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The host's part of starting the app: Robolectric opens EditorActivity as a file manager would,
 * with a VIEW intent for the file named by -Dimage. Run with
 * mvn test -Dtest=Start -Dimage=/path/to/file.9.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Without -Dimage, getProperty returns null and the File constructor throws.
		File file = new File(System.getProperty("image"));
		EditorActivity activity = Fixtures.view(EditorActivity.class, file.getAbsoluteFile());
		// The editor finishes itself on a file it can't decode, so nothing below would be set up.
		if(activity.isFinishing()) {
			System.out.println("The editor could not open " + file);
			return;
		}

		NinePatch ninePatch = activity.mNinePatch;
		System.out.println("Image " + ninePatch.getWidth() + " x " + ninePatch.getHeight());
		for(RegionView region : activity.mRegions) {
			System.out.println((region.isHorizontal() ? "X" : "Y") + " region " + region.mLowerBound + ".." + region.mUpperBound);
		}
		System.out.println("Margins " + (ninePatch.areMarginsUnset() ? "unset" : ninePatch.mMargins.toShortString()));

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so drawing it captures the image,
		// region views and margin box together.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, so target has to exist there.
		File out = Fixtures.write(new File("target/screen.png"), screen);
		System.out.println("Screen written to " + out.getAbsolutePath());
	}
}
