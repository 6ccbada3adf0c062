/*
 * Previews a nine-patch by using it as a view background and letting two seek bars stretch that
 * view beyond the drawable's minimum size. The image comes either from a temporary ".9.png"
 * written by getIntent, or from a file URI supplied from outside. onCreate builds the NinePatch
 * and its drawable, then sets each seek bar's maximum after layout to the room left in the root
 * layout. onProgressChanged turns seek bar progress into view size. onResume applies the
 * preference colors each time the screen returns, including after the settings screen.
 */
package me.brasanor.android.ninepatchxymn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class PreviewActivity extends SherlockActivity implements SeekBar.OnSeekBarChangeListener {

    private static final String ARG_FILE = "image";

	private View mImage, mInsert;
	private SeekBar mWidth, mHeight;
	private ViewGroup mRootLayout;
    private NinePatchDrawable mDrawable;

    /**
     * The regions are drawn as black guide pixels on a one-pixel border around the image. Because
     * of this, onCreate reads the file back as an uncompiled nine-patch.
     */
    public static Intent getIntent(Context packageContext, NinePatch ninePatch, LinkedList<RegionView> regions) {
        Intent intent = new Intent(packageContext, PreviewActivity.class);

        try {
            File file = File.createTempFile("preview", ".9.png", packageContext.getCacheDir());
            ninePatch.saveToFile(file, regions);
            // On IOException the intent carries no file path, and onCreate finishes with an error.
            intent.putExtra(ARG_FILE, file.getAbsolutePath());
        } catch(IOException e) {
            Log.e("NinePatch", "Unable to create temp file", e);
        }

        return intent;
    }

	/**
	 * The NewApi warning is suppressed because setBackground is only called behind the Jelly Bean
	 * SDK check.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(getIntent() == null) {
            finish();
        } else {
            // Launch from within application
            String path = getIntent().getStringExtra(ARG_FILE);
            // Launch from file chooser
            if(path == null && getIntent().getData() != null) path = Uri.decode(getIntent().getDataString().substring(7));

            Bitmap image = BitmapFactory.decodeFile(path);
            if(image == null) {
                finish();
                Toast.makeText(this, R.string.error_no_image, Toast.LENGTH_LONG).show();
            } else {
                // The ".9.png" suffix selects between the compiled-chunk and border-parsing
                // loaders; any other name keeps the whole bitmap with no stretch regions.
                NinePatch ninePatch = new NinePatch(image, path.endsWith(".9.png"));
                // Create the drawable
                mDrawable = ninePatch.getNinePatchDrawable(getResources());
                // Set scaling to nearest-neighbour
                mDrawable.setFilterBitmap(false);
                mRootLayout = (ViewGroup) findViewById(R.id.root);
                mImage = mRootLayout.findViewById(R.id.image);
                mInsert = mRootLayout.findViewById(R.id.insert);
                // Add listener for setting sliders max values upon load
                mWidth = (SeekBar) findViewById(R.id.seek_width);
                mHeight = (SeekBar) findViewById(R.id.seek_height);
                // View sizes are unknown until layout, so the maximum is set here and recomputed
                // on every layout pass; a root 1080 wide with a drawable minimum of 60 gives a
                // width maximum of 1020.
                mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mWidth.setMax(mRootLayout.getWidth() - mDrawable.getMinimumWidth());
                        mHeight.setMax(mRootLayout.getHeight() - mDrawable.getMinimumHeight());
                    }
                });
                mWidth.setOnSeekBarChangeListener(this);
                mHeight.setOnSeekBarChangeListener(this);
                // Set the view's background
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // On API 16 and up setBackground is used; older versions fall back to the
                    // deprecated setBackgroundDrawable.
                    mImage.setBackground(mDrawable);
                } else {
                    //noinspection deprecation
                    mImage.setBackgroundDrawable(mDrawable);
                }
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Set up colors
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Colors are read here rather than in onCreate so that changes made in the settings screen
		// show on return; unset keys fall back to the color resources.
		mRootLayout.setBackgroundColor(prefs.getInt(PreferenceActivity.PREF_BACKGROUND, getResources().getColor(R.color.preference_default_color_background)));
		mInsert.setBackgroundColor(prefs.getInt(PreferenceActivity.PREF_INSERT, getResources().getColor(R.color.preference_default_color_insert)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_settings:
                startActivity(new Intent().setClassName(getApplicationContext(), PreferenceActivity.class.getCanonicalName()));
                handled = true;
				break;
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
		}
        return handled;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Progress is added to the drawable's minimum size, so progress 0 shows the smallest size
		// the nine-patch can draw; only the dimension matching the moved bar changes.
		ViewGroup.LayoutParams params = mImage.getLayoutParams();

		switch(seekBar.getId()) {
		case R.id.seek_width:
			params.width = mDrawable.getMinimumWidth() + progress;
			break;
		case R.id.seek_height:
			params.height = mDrawable.getMinimumHeight() + progress;
			break;
		}
		
		// Setting the params back triggers a new layout at the changed size.
		mImage.setLayoutParams(params);
	}
	/**
	 * Touch start and stop need no action, because resizing already follows every progress change.
	 */
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}

}
