/*
 * Shows the settings screen built from the preferences XML resource and defines the keys under
 * which the other screens read those settings; the action bar's home button acts as back.
 */
package me.brasanor.android.ninepatchxymn;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class PreferenceActivity extends SherlockPreferenceActivity {

    /**
     * Keys into the default shared preferences: two color ints for the preview background and
     * insert, and the edge-sensitivity value stored as a string.
     */
    public static final String PREF_BACKGROUND = "color_background",
    						   PREF_INSERT = "color_insert",
    						   PREF_EDGE_SENSITIVITY = "preference_edge_sensitivity";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}
}
