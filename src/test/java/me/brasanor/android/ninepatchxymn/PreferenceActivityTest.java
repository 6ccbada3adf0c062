/*
 * Robolectric tests of the settings screen and of the settings' effect elsewhere. They check that
 * PreferenceActivity offers two ColorPreferences and an edge-sensitivity text field and closes
 * from the home item, that colours picked in the list dialogs are stored as ints and read back by
 * a reopened settings screen and by PreviewActivity, and that the editor's region views take their
 * edge width from the stored text. All of them use the app's default shared preferences.
 */
package me.brasanor.android.ninepatchxymn;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceActivityTest {

	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void opensWithItsPreferencesAndGoesHome() {
		PreferenceActivity settings = Robolectric.setupActivity(PreferenceActivity.class);
		PreferenceScreen screen = settings.getPreferenceScreen();
		assertEquals(3, screen.getPreferenceCount());
		assertTrue(screen.findPreference(PreferenceActivity.PREF_BACKGROUND) instanceof ColorPreference);
		assertTrue(screen.findPreference(PreferenceActivity.PREF_INSERT) instanceof ColorPreference);
		assertTrue(screen.findPreference(PreferenceActivity.PREF_EDGE_SENSITIVITY) instanceof EditTextPreference);

		// The action bar's home item finishes the settings screen.
		assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
	}

	/** Taps the preference at the given position, then the colour at the given index of its list */
	private static void choose(PreferenceActivity settings, int position, int index) {
		// Idling the main looper lets the first click open the dialog and the second store the
		// choice before anything is read.
		settings.getListView().performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListPreference preference = (ListPreference) settings.getPreferenceScreen().getPreference(position);
		((AlertDialog) preference.getDialog()).getListView().performItemClick(null, index, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chosenColoursPaintThePreview() throws Exception {
		PreferenceActivity settings = Robolectric.setupActivity(PreferenceActivity.class);
		// The background list's entry 2 and the insert list's entry 5 are chosen.
		choose(settings, 0, 2);
		choose(settings, 1, 5);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The values are read as ints because ColorPreference persists parsed colours, not the
		// entry strings.
		assertEquals(Color.WHITE, prefs.getInt(PreferenceActivity.PREF_BACKGROUND, 0));
		assertEquals(Color.parseColor("#80ff4444"), prefs.getInt(PreferenceActivity.PREF_INSERT, 0));
		// Settings opened again show the stored int back as its entry
		settings = Robolectric.setupActivity(PreferenceActivity.class);
		// A reopened screen maps the stored int back through getPersistedString to the entry's
		// string.
		assertEquals("#ffffffff", ((ListPreference) settings.findPreference(PreferenceActivity.PREF_BACKGROUND)).getValue());

		PreviewActivity preview = Fixtures.view(PreviewActivity.class, Fixtures.write(mFolder.newFile("button.9.png"), Fixtures.button()));
		// PreviewActivity paints its root and insert views with the stored ints.
		assertEquals(Color.WHITE, ((ColorDrawable) preview.findViewById(R.id.root).getBackground()).getColor());
		assertEquals(Color.parseColor("#80ff4444"), ((ColorDrawable) preview.findViewById(R.id.insert).getBackground()).getColor());
	}

	/** Touches the first region of the button, the given distance inside its upper edge */
	private boolean touchInsideUpperEdge(File button, int distance) {
		RegionView region = Fixtures.view(EditorActivity.class, button).mRegions.getFirst();
		// Touches halfway down at the given distance inside the right end; the result says whether
		// the region view took the touch.
		return Fixtures.touch(region, MotionEvent.ACTION_DOWN, region.getWidth() - distance, region.getHeight() / 2);
	}

	@Test
	public void edgeSensitivityComesFromTheSettings() throws Exception {
		File button = Fixtures.write(mFolder.newFile("button.9.png"), Fixtures.button());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With no setting, 30 view pixels inside is too far from the edge.
		assertFalse(touchInsideUpperEdge(button, 30));
		prefs.edit().putString(PreferenceActivity.PREF_EDGE_SENSITIVITY, "40").commit();
		// A sensitivity of 40 widens the edge zone enough to take the same touch.
		assertTrue(touchInsideUpperEdge(button, 30));
		prefs.edit().putString(PreferenceActivity.PREF_EDGE_SENSITIVITY, "wide").commit();
		// Text that is not a number does not keep 40 in force: 30 pixels in is refused again,
		// while 15 is taken.
		assertFalse(touchInsideUpperEdge(button, 30));
		assertTrue(touchInsideUpperEdge(button, 15));
	}
}
