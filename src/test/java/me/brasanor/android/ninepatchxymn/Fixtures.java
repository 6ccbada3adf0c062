/*
 * Test helpers shared by the Robolectric tests: they paint nine-patch images whose guide lines are
 * given as strings, write them or a non-image file to disk, start activities with a VIEW intent
 * for a file, and drive them by menu id or synthetic touch. guides and button make the pixels, and
 * write saves them as PNG so activities can decode them from a path.
 */
package me.brasanor.android.ninepatchxymn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

/** The PNG files that the tests open, made by the tests, and the user's part: file manager, menu and touch. */
final class Fixtures {

	/**
	 * A raw nine-patch whose guide lines are given as strings, '#' for a marked pixel: top and
	 * bottom as wide as the image, left and right as high. Interior pixel (x, y) has red x * 12.
	 */
	static Bitmap guides(String top, String left, String bottom, String right) {
		int width = top.length(), height = left.length();
		// One pixel of guide border on every side, so image pixel (x, y) sits at (x + 1, y + 1).
		Bitmap bitmap = Bitmap.createBitmap(width + 2, height + 2, Bitmap.Config.ARGB_8888);
		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				// Red lets a test read back the source column as red / 12, which fits a channel
				// for columns up to 21 since 21 * 12 = 252.
				bitmap.setPixel(x + 1, y + 1, Color.rgb(x * 12, y * 12, 128));
			}
			// Marks are opaque black; unmarked guide pixels stay transparent as createBitmap
			// leaves them.
			if(top.charAt(x) == '#') bitmap.setPixel(x + 1, 0, Color.BLACK);
			if(bottom.charAt(x) == '#') bitmap.setPixel(x + 1, height + 1, Color.BLACK);
		}
		for(int y = 0; y < height; y++) {
			if(left.charAt(y) == '#') bitmap.setPixel(0, y + 1, Color.BLACK);
			if(right.charAt(y) == '#') bitmap.setPixel(width + 1, y + 1, Color.BLACK);
		}
		return bitmap;
	}

	/** 20 x 12: X regions 2..5 and 11..14, Y region 3..7, margins left 2, top 2, right 3, bottom 2 */
	static Bitmap button() {
		// Bottom marks columns 2..16, leaving 2 left and 3 right of 20; right marks rows 2..9,
		// leaving 2 above and 2 below of 12.
		return guides("..####.....####.....", "...#####....", "..###############...", "..########..");
	}

	static File write(File file, Bitmap bitmap) throws IOException {
		FileOutputStream os = new FileOutputStream(file);
		// PNG is lossless and ignores the quality, so guide pixels come back exact.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return file;
	}

	static File notAnImage(File file) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write("not an image");
		writer.close();
		return file;
	}

	/** Starts an activity as a file manager opens a file with it */
	static <T extends Activity> T view(Class<T> type, File file) {
		// setup() drives the activity through create, start, resume and visible, so views are laid
		// out before tests read positions.
		return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
	}

	/** Picks an item of the activity's options menu */
	static boolean clickMenu(Activity activity, int id) {
		// Goes through the window like a real menu pick, so onOptionsItemSelected runs and its
		// result is returned.
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static boolean touch(View view, int action, float x, float y) {
		// Coordinates are in the view's own space; the result tells whether the view consumed the
		// event.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static String regions(LinkedList<int[]> regions) {
		StringBuilder text = new StringBuilder();
		for(int[] region : regions) {
			// Inclusive bounds as a..b, space-separated, e.g. "3..6 10..11".
			text.append(region[0]).append("..").append(region[1]).append(' ');
		}
		return text.toString().trim();
	}
}
