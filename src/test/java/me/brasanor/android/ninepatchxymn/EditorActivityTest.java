/*
 * Robolectric tests that open EditorActivity on PNG files written into a temporary folder, as a
 * file manager would, and check the region views it builds, touch drags, menu actions, the margin
 * box and saving. Every test starts from the button fixture, and reopening the same file after a
 * save checks what was written. View positions are compared through the image matrix's X scale,
 * since layout decides how large the image is drawn.
 */
package me.brasanor.android.ninepatchxymn;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static me.brasanor.android.ninepatchxymn.Fixtures.clickMenu;
import static me.brasanor.android.ninepatchxymn.Fixtures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	/** A .9.png with X regions 2..5 and 11..14, Y region 3..7 and margins 2, 2, 3, 2 */
	private File mButton;

	@Before
	public void writeButton() throws Exception {
		// Written fresh before each test, because several tests save over it.
		mButton = Fixtures.write(mFolder.newFile("button.9.png"), Fixtures.button());
	}

	private static EditorActivity open(File file) {
		return Fixtures.view(EditorActivity.class, file);
	}

	private static String regions(EditorActivity editor) {
		StringBuilder text = new StringBuilder();
		for(RegionView region : editor.mRegions) {
			// Gives e.g. "X2..5 Y3..7 X11..14", in mRegions order.
			text.append(region.isHorizontal() ? 'X' : 'Y').append(region.mLowerBound).append("..").append(region.mUpperBound).append(' ');
		}
		return text.toString().trim();
	}

	private static float scale(EditorActivity editor) {
		float[] values = new float[9];
		editor.mImage.getImageMatrix().getValues(values);
		// The X scale turns image pixels into view pixels, e.g. a 4-pixel region is drawn 4 *
		// scale wide.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void opensTheRegionsOfAFile() throws Exception {
		EditorActivity editor = open(mButton);
		// X and Y regions interleave by lower bound: 2, then 3, then 11.
		assertEquals("X2..5 Y3..7 X11..14", regions(editor));
		float[] lower = {2, 0};
		editor.mImage.getImageMatrix().mapPoints(lower);
		RegionView region = editor.mRegions.getFirst();
		assertEquals((int) lower[0], region.getLeft());
		// Region 2..5 is 4 pixels wide because both bounds are inclusive.
		assertEquals((int) (4 * scale(editor)), region.getWidth());

		// The same pixels under a plain .png name are not read as a nine-patch, so no regions are
		// made.
		assertTrue(open(Fixtures.write(mFolder.newFile("plain.png"), Fixtures.button())).mRegions.isEmpty());

		File text = Fixtures.notAnImage(mFolder.newFile("notes.png"));
		// A file that does not decode makes onCreate finish the activity.
		assertTrue(open(text).isFinishing());
	}

	@Test
	public void dragsRegionsByTouch() {
		EditorActivity editor = open(mButton);
		float scale = scale(editor);
		RegionView first = editor.mRegions.get(0), last = editor.mRegions.get(2);

		// Near the upper edge: the upper bound follows the finger, and stays within the image
		assertTrue(touch(first, MotionEvent.ACTION_DOWN, first.getWidth() - 4, 200));
		touch(first, MotionEvent.ACTION_MOVE, first.getWidth() - 4 + 2 * scale, 200);
		assertEquals("X2..7", "X" + first.mLowerBound + ".." + first.mUpperBound);
		// 100 image pixels right would pass the width, so the bound stops at 19, the last column
		// of a 20-pixel image.
		touch(first, MotionEvent.ACTION_MOVE, first.getWidth() + 100 * scale, 200);
		assertEquals(19, first.mUpperBound);
		touch(first, MotionEvent.ACTION_UP, 0, 200);

		// Away from every edge the touch is not consumed
		assertFalse(touch(last, MotionEvent.ACTION_DOWN, last.getWidth() / 2, 200));

		// Near the top the whole region moves; the release sorts the regions
		touch(last, MotionEvent.ACTION_DOWN, last.getWidth() / 2, 10);
		// Moving 10 image pixels left shifts X11..14 to X1..4, which the sort on release puts
		// first.
		touch(last, MotionEvent.ACTION_MOVE, last.getWidth() / 2 - 10 * scale, 10);
		touch(last, MotionEvent.ACTION_UP, 0, 10);
		assertEquals("X1..4 X2..19 Y3..7", regions(editor));
	}

	@Test
	public void addsRegionsFromTheMenu() {
		EditorActivity editor = open(mButton);
		assertTrue(clickMenu(editor, R.id.menu_add_x));
		assertTrue(clickMenu(editor, R.id.menu_add_y));
		// X6..12 and Y4..7 are the middle thirds of the 20 x 12 image, sorted in among the loaded
		// regions.
		assertEquals("X2..5 Y3..7 Y4..7 X6..12 X11..14", regions(editor));
		// The image, the margins and five regions
		assertEquals(7, ((ViewGroup) editor.mImage.getParent()).getChildCount());
	}

	@Test
	public void editsMargins() {
		EditorActivity editor = open(mButton);
		View margins = editor.findViewById(R.id.margins);
		assertEquals(View.GONE, margins.getVisibility());

		clickMenu(editor, R.id.menu_margins);
		// Margin editing hides the region views and shows a box 15 image pixels wide, from 2 to
		// 17.
		assertEquals(View.GONE, editor.mRegions.getFirst().getVisibility());
		assertEquals(View.VISIBLE, margins.getVisibility());
		assertEquals((int) (15 * scale(editor)), margins.getLayoutParams().width);

		clickMenu(editor, R.id.menu_reset_margins);
		clickMenu(editor, R.id.menu_save);
		// Reset margins, saved and reopened, read back as zero on every side.
		assertEquals(new Rect(), open(mButton).mNinePatch.mMargins);

		clickMenu(editor, R.id.menu_unset_margins);
		// Unset margins hide the box even while margin editing is on.
		assertEquals(View.GONE, margins.getVisibility());
		clickMenu(editor, R.id.menu_save);
		assertTrue(open(mButton).mNinePatch.areMarginsUnset());
	}

	@Test
	public void savesAndOpensAgain() throws Exception {
		EditorActivity editor = open(mButton);
		// Y3..7 grows to 3..9 and is saved over the same file, whose name already ends in .9.png;
		// the margins come back unchanged.
		editor.mRegions.get(1).setUpperBound(9);
		clickMenu(editor, R.id.menu_save);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(mButton.getPath()));
		EditorActivity reopened = open(mButton);
		assertEquals("X2..5 Y3..9 X11..14", regions(reopened));
		assertEquals(new Rect(2, 2, 3, 2), reopened.mNinePatch.mMargins);

		// A plain image is saved beside it, as a.9.png
		EditorActivity plain = open(Fixtures.write(mFolder.newFile("a.png"), Fixtures.button()));
		clickMenu(plain, R.id.menu_add_x);
		clickMenu(plain, R.id.menu_save);
		// The plain image keeps its guide border, so it is 22 wide and the added region is 22 / 3
		// = 7 to 44 / 3 - 1 = 13.
		assertEquals("X7..13", regions(open(new File(mFolder.getRoot(), "a.9.png"))));
	}

	@Test
	public void previewsFromTheMenu() {
		EditorActivity editor = open(mButton);
		editor.mRegions.getFirst().setUpperBound(8);
		clickMenu(editor, R.id.menu_preview);
		Intent started = shadowOf(editor).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
		// The preview intent carries the path of an image with guides, read back here as a .9.png.
		NinePatch preview = new NinePatch(BitmapFactory.decodeFile(started.getStringExtra("image")), true);
		// The first region's new upper bound 8 appears without a save.
		assertEquals("2..8 11..14", Fixtures.regions(preview.mXRegions));
		assertEquals("3..7", Fixtures.regions(preview.mYRegions));
	}
}
