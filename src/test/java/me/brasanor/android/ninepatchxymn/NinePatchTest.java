/*
 * Robolectric tests of NinePatch: reading guides from raw and aapt-compiled .9.png files and
 * ignoring them in plain PNGs, drawing a NinePatchDrawable that stretches only the marked columns
 * and pads by the margins, saving with or without guides, and the margin rules. Drawn output is
 * checked through the colouring of Fixtures.guides, where a pixel's red divided by 12 names its
 * source column.
 */
package me.brasanor.android.ninepatchxymn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static me.brasanor.android.ninepatchxymn.Fixtures.regions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinePatchTest {

	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private final Resources mResources = RuntimeEnvironment.getApplication().getResources();

	private static NinePatch open(File file) {
		// As in the editor, only a .9.png name makes the guides count.
		return new NinePatch(BitmapFactory.decodeFile(file.getPath()), file.getName().endsWith(".9.png"));
	}

	@Test
	public void loadsRawCompiledAndPlainImages() throws Exception {
		// 12 x 10: X 3..6 and a run to the last pixel, Y 0..1 and a single pixel
		File raw = Fixtures.write(mFolder.newFile("raw.9.png"), Fixtures.guides("...####...##", "##...#....", ".#########..", "..#####..."));
		File compiled = new File(mFolder.getRoot(), "compiled.9.png");
		// aapt has to be on the PATH; the raw file and its compiled form must then give the same
		// width, regions and margins.
		Process aapt = new ProcessBuilder("aapt", "singleCrunch", "-i", raw.getPath(), "-o", compiled.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());

		for(File file : new File[]{raw, compiled}) {
			NinePatch ninePatch = open(file);
			assertEquals(12, ninePatch.getWidth());
			assertEquals("3..6 10..11", regions(ninePatch.mXRegions));
			assertEquals("0..1 5..5", regions(ninePatch.mYRegions));
			// Bottom .#########.. leaves 1 left and 2 right; right ..#####... leaves 2 top and 3
			// bottom.
			assertEquals(new Rect(1, 2, 2, 3), ninePatch.mMargins);
		}

		NinePatch plain = open(Fixtures.write(mFolder.newFile("plain.png"), Fixtures.button()));
		// Without guide parsing the border stays in the image, so the plain button is 22 wide, not
		// 20.
		assertEquals(22, plain.getWidth());
		assertTrue(plain.mXRegions.isEmpty() && plain.mYRegions.isEmpty() && plain.areMarginsUnset());
	}

	/** The source column of each pixel of the drawable's top row, drawn at the given width */
	private String columns(NinePatch ninePatch, int width) {
		NinePatchDrawable drawable = ninePatch.getNinePatchDrawable(mResources);
		// With filtering off each drawn pixel copies one source pixel, so red / 12 names its
		// column.
		drawable.setFilterBitmap(false);
		drawable.setBounds(0, 0, width, ninePatch.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, ninePatch.getHeight(), Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(bitmap));
		StringBuilder text = new StringBuilder();
		for(int x = 0; x < width; x++) {
			text.append(Color.red(bitmap.getPixel(x, 0)) / 12).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void drawableStretchesTheMarkedPixelsAndTakesItsPadding() {
		NinePatch single = new NinePatch(Fixtures.guides("....#.......", "#..", "............", "..."), true);
		// Width 12 drawn at 20: the single marked column 4 takes all 8 extra pixels, so 4 appears
		// nine times.
		assertEquals("0 1 2 3 4 4 4 4 4 4 4 4 4 5 6 7 8 9 10 11", columns(single, 20));
		NinePatch trailing = new NinePatch(Fixtures.guides("........####", "#..", "............", "..."), true);
		// Marked columns 8..11 share the 4 extra pixels of width 16, so each is drawn twice.
		assertEquals("0 1 2 3 4 5 6 7 8 8 9 9 10 10 11 11", columns(trailing, 16));

		Rect padding = new Rect();
		NinePatch button = new NinePatch(Fixtures.button(), true);
		button.getNinePatchDrawable(mResources).getPadding(padding);
		assertEquals(new Rect(2, 2, 3, 2), padding);
		// Unset margins: the first regions, X 2..5 and Y 3..7, give the padding
		button.unsetMargins();
		button.getNinePatchDrawable(mResources).getPadding(padding);
		// Left 2 and right 20 - 1 - 5 = 14 come from X 2..5; top 3 and bottom 12 - 1 - 7 = 4 from
		// Y 3..7.
		assertEquals(new Rect(2, 3, 14, 4), padding);
	}

	@Test
	public void savesWithAndWithoutGuides() throws Exception {
		NinePatch button = new NinePatch(Fixtures.button(), true);
		File guides = mFolder.newFile("guides.9.png");
		// true writes the guide border, read back as the same regions and margins.
		button.saveToFile(guides, true);
		NinePatch read = open(guides);
		assertEquals("2..5 11..14", regions(read.mXRegions));
		assertEquals("3..7", regions(read.mYRegions));
		assertEquals(new Rect(2, 2, 3, 2), read.mMargins);

		File image = mFolder.newFile("image.png");
		button.saveToFile(image, false);
		// false writes only the image pixels, equal to mImage.
		assertTrue(BitmapFactory.decodeFile(image.getPath()).sameAs(button.mImage));
	}

	@Test
	public void marginRules() {
		NinePatch button = new NinePatch(Fixtures.button(), true);
		// Points are left, top, width minus right and height minus bottom: 20 - 3 = 17, 12 - 2 =
		// 10.
		assertArrayEquals(new float[]{2, 2, 17, 10}, button.getMarginsAsPoints(), 0);
		assertFalse(button.areMarginsOverlapped());
		button.mMargins.left = 18;
		// A left margin of 18 lies past the right edge at 17, so the margins cross.
		assertTrue(button.areMarginsOverlapped());

		button.resetMargins();
		// Zero margins make the points span the whole 20 x 12 image.
		assertArrayEquals(new float[]{0, 0, 20, 12}, button.getMarginsAsPoints(), 0);
		button.unsetMargins();
		assertTrue(button.areMarginsUnset());
		assertArrayEquals(new float[]{0, 0, 0, 0}, button.getMarginsAsPoints(), 0);

		// A guide edge with no marks leaves its whole axis as content
		assertEquals(new Rect(1, 0, 9, 0), new NinePatch(Fixtures.guides("....#.......", "#..", ".##.........", "..."), true).mMargins);
		// Right marks rows 1..2 of 3, giving top 1 and bottom 0; the empty bottom line gives left
		// and right 0.
		assertEquals(new Rect(0, 1, 0, 0), new NinePatch(Fixtures.guides("....#.......", "#..", "............", ".##"), true).mMargins);
	}
}
