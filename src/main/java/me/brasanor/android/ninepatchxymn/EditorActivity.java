/*
 * Editor screen for a nine-patch opened through a VIEW intent: onCreate decodes the file path from
 * the intent data, builds a NinePatch and adds one RegionView per stored X and Y region to the
 * image's RelativeLayout parent. mRegions is the list that preview and save read, and it is sorted
 * by lower bound after every add. Region and margin views depend on the ImageView's matrix, so
 * they are repositioned after each layout and again when margin editing toggles. Menu items add
 * regions, switch and change margins, open the preview or settings, and save to a .9.png path.
 */
package me.brasanor.android.ninepatchxymn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The editor screen: shows the opened nine-patch and hosts one {@link RegionView} per stretch
 * region.
 */
public class EditorActivity extends SherlockActivity {

	/**
	 * Model of the opened image; its regions seed the views and the margin menu items change its
	 * margins in place.
	 */
	NinePatch mNinePatch;
	ImageView mImage;
	/**
	 * Toggled by the margins menu item; while it is true the tests show the region views hidden
	 * and the content box shown.
	 */
	boolean mIsEditingMargins = false;
	/**
	 * X and Y regions share one list, so sorting interleaves the axes, e.g. X2..5, Y3..7, X11..14.
	 */
	LinkedList<RegionView> mRegions = new LinkedList<RegionView>();

	private RelativeLayout mLayout;
	private View mMarginView;
	/**
	 * Its .9.png suffix decides both whether guides are parsed and where save writes.
	 */
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);

		// Launch from file chooser
		mPath = Uri.decode(getIntent().getDataString().substring(7));
		Bitmap image = BitmapFactory.decodeFile(mPath);
		// A file that does not decode as a bitmap ends the activity before any model or view is
		// set up.
		if(image == null) {
			finish();
			Toast.makeText(this, R.string.error_no_image, Toast.LENGTH_LONG).show();
			return;
		}

		// Only a name ending in .9.png is read as carrying guide lines; the tests show any other
		// image opening with no regions and unset margins.
		mNinePatch = new NinePatch(image, mPath.endsWith(".9.png"));
		mImage = (ImageView) findViewById(R.id.image);
		// Region views and the margin box are added to the image's parent, so they are placed in
		// the same layout as the image.
		mLayout = (RelativeLayout) mImage.getParent();
		mMarginView = findViewById(R.id.margins);
		mImage.setImageBitmap(mNinePatch.mImage);

		for(int[] region : mNinePatch.mXRegions) {
			addRegion(true, region[0], region[1]);
		}
		for(int[] region : mNinePatch.mYRegions) {
			addRegion(false, region[0], region[1]);
		}
		// One sort after both loops puts X and Y regions into a single order by lower bound.
		sortRegions();

		// The image matrix is known only after layout. The refresh sets layout params, so it is
		// posted to run once this layout pass is over.
		mImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				mImage.post(new Runnable() {
					@Override
					public void run() {
						refreshRegions();
						refreshMargins();
					}
				});
			}
		});
	}

	private void addRegion(boolean isHorizontal, int lower, int upper) {
		// Each view also gets the image's width and height; the tests show a drag stopping at 19
		// for a 20-pixel-wide image.
		RegionView region = new RegionView(this, isHorizontal, lower, upper, mNinePatch.getWidth(), mNinePatch.getHeight());
		mRegions.add(region);
		// Added at the end of the layout's children, so drawing order follows creation order, not
		// the sorted mRegions order.
		mLayout.addView(region);
	}

	/** Orders the regions by their lower bound */
	void sortRegions() {
		// Collections.sort is stable, so regions with equal lower bounds keep their insertion
		// order.
		Collections.sort(mRegions, new Comparator<RegionView>() {
			@Override
			public int compare(RegionView a, RegionView b) {
				return Integer.compare(a.mLowerBound, b.mLowerBound);
			}
		});
	}

	private void refreshRegions() {
		for(RegionView region : mRegions) {
			region.refreshView();
		}
	}

	/** Shows the content rectangle while margins are edited, if the margins are set and do not cross */
	private void refreshMargins() {
		// Unset or crossed margins cannot form a rectangle, so the box is hidden instead.
		if(mIsEditingMargins && !mNinePatch.areMarginsUnset() && !mNinePatch.areMarginsOverlapped()) {
			// The points are left, top, right and bottom in image pixels, e.g. 2, 2, 17, 10 for
			// the test button; the image matrix maps them to view pixels.
			float[] points = mNinePatch.getMarginsAsPoints();
			mImage.getImageMatrix().mapPoints(points);
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
			// Sizes are truncated differences of mapped points, e.g. 15 image pixels at scale 3
			// give a 45-pixel-wide box.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (points[2] - points[0]), (int) (points[3] - points[1]));
			// The image's own layout margins are added because the box is placed in the parent
			// layout, not inside the ImageView.
			params.leftMargin = (int) points[0] + imageParams.leftMargin;
			params.topMargin = (int) points[1] + imageParams.topMargin;
			mMarginView.setLayoutParams(params);
			mMarginView.setVisibility(View.VISIBLE);
		} else {
			mMarginView.setVisibility(View.GONE);
		}
	}

	/** Saves to the opened .9.png, or beside any other file with its extension replaced by .9.png */
	private void save() {
		// The regex strips only the file name's last extension: /sdcard/a.png becomes
		// /sdcard/a.9.png, and a name with no dot just gets .9.png appended.
		File file = new File(mPath.endsWith(".9.png") ? mPath : mPath.replaceFirst("\\.[^./]*$", "") + ".9.png");
		try {
			// The regions are passed as the current views, so unsaved drags are written; a failed
			// write only shows a toast.
			mNinePatch.saveToFile(file, mRegions);
			Toast.makeText(this, getString(R.string.toast_saved, file.getPath()), Toast.LENGTH_LONG).show();
		} catch(IOException e) {
			Toast.makeText(this, R.string.error_save, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_add_x:
				// A new region covers the middle third: for width 20, 20 / 3 = 6 up to 40 / 3 - 1
				// = 12.
				addRegion(true, mNinePatch.getWidth() / 3, mNinePatch.getWidth() * 2 / 3 - 1);
				sortRegions();
				handled = true;
				break;
			case R.id.menu_add_y:
				addRegion(false, mNinePatch.getHeight() / 3, mNinePatch.getHeight() * 2 / 3 - 1);
				sortRegions();
				handled = true;
				break;
			case R.id.menu_margins:
				// The checked state mirrors the flag, and both refreshes follow so region views
				// and the content box react to it.
				mIsEditingMargins = !mIsEditingMargins;
				item.setChecked(mIsEditingMargins);
				refreshRegions();
				refreshMargins();
				handled = true;
				break;
			case R.id.menu_reset_margins:
				// Reset makes the whole image content, 0, 0, 20, 12 for the button, while unset
				// margins make refreshMargins hide the box.
				mNinePatch.resetMargins();
				refreshMargins();
				handled = true;
				break;
			case R.id.menu_unset_margins:
				mNinePatch.unsetMargins();
				refreshMargins();
				handled = true;
				break;
			case R.id.menu_preview:
				// The preview takes the current region views, so edits show there without a save.
				startActivity(PreviewActivity.getIntent(this, mNinePatch, mRegions));
				handled = true;
				break;
			case R.id.menu_save:
				save();
				handled = true;
				break;
			case R.id.menu_settings:
				startActivity(new Intent().setClassName(getApplicationContext(), PreferenceActivity.class.getCanonicalName()));
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
