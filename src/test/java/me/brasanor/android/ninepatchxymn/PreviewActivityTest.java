/*
 * Robolectric tests of PreviewActivity opened on the button fixture. Its image view has the
 * nine-patch as background and grows with the width and height seek bars; it finishes when the
 * file can't be decoded or the preview file can't be written; and it uses the default colours and
 * opens settings from the menu.
 */
package me.brasanor.android.ninepatchxymn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private PreviewActivity mPreview;

	@Before
	public void openButton() throws Exception {
		// Opened before each test with no stored preferences, so the colours are the resource
		// defaults.
		mPreview = Fixtures.view(PreviewActivity.class, Fixtures.write(mFolder.newFile("button.9.png"), Fixtures.button()));
	}

	@Test
	public void stretchesTheFileWithTheSliders() {
		View image = mPreview.findViewById(R.id.image);
		NinePatchDrawable background = (NinePatchDrawable) image.getBackground();
		Rect padding = new Rect();
		background.getPadding(padding);
		// The padding equals the button's margins.
		assertEquals(new Rect(2, 2, 3, 2), padding);
		// The minimum width is the 20-pixel image without its guide border.
		assertEquals(20, background.getMinimumWidth());

		((SeekBar) mPreview.findViewById(R.id.seek_width)).setProgress(30);
		((SeekBar) mPreview.findViewById(R.id.seek_height)).setProgress(40);
		// Progress is added to the image size: 20 + 30 = 50 wide, 12 + 40 = 52 high.
		assertEquals(50, image.getLayoutParams().width);
		assertEquals(52, image.getLayoutParams().height);
	}

	@Test
	public void finishesOnAFileThatIsNotAnImage() throws Exception {
		File text = Fixtures.notAnImage(mFolder.newFile("notes.png"));
		// Only create() runs, since onCreate finishes the activity on this file.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))).create().get();
		assertTrue(preview.isFinishing());
		assertEquals(preview.getString(R.string.error_no_image), ShadowToast.getTextOfLatestToast());

		// The temporary preview file can't be written
		final File missing = new File(mFolder.getRoot(), "missing");
		// getCacheDir names a folder that doesn't exist, so writing the preview image into it
		// fails.
		Context cache = new ContextWrapper(mPreview) {
			@Override public File getCacheDir() { return missing; }
		};
		Intent intent = PreviewActivity.getIntent(cache, new NinePatch(Fixtures.button(), true), null);
		// The activity started with that intent finishes instead of showing a preview.
		assertTrue(Robolectric.buildActivity(PreviewActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void takesItsDefaultColoursAndOpensTheSettings() {
		assertEquals(mPreview.getResources().getColor(R.color.preference_default_color_background), ((ColorDrawable) mPreview.findViewById(R.id.root).getBackground()).getColor());
		assertEquals(mPreview.getResources().getColor(R.color.preference_default_color_insert), ((ColorDrawable) mPreview.findViewById(R.id.insert).getBackground()).getColor());

		assertTrue(Fixtures.clickMenu(mPreview, R.id.menu_settings));
		assertEquals(PreferenceActivity.class.getName(), shadowOf(mPreview).getNextStartedActivity().getComponent().getClassName());
	}
}
