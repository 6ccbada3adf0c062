package me.brasanor.android.ninepatchxymn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * The data for a Nine-Patch file.
 *
 * Stores numerical data for the Nine-Patch regions, as well as graphical data for the image.
 */
public class NinePatch {

	private static final String TAG = "NinePatch";

	/** Image data for the NinePatch drawable */
	public Bitmap mImage;

	/** Defines the margins for the NinePatch drawable. Null signifies default margins */
	public Rect mMargins = null;

	/**
	 * The X-mappable regions for this NinePatch.
	 * Stored as an ordered list of (lower, upper) interval pairs.
	 */
	public LinkedList<int[]> mXRegions = new LinkedList<int[]>();

	/**
	 * The Y-mappable regions for this NinePatch.
	 * Stored as an ordered list of (lower, upper) interval pairs.
	 */
	public LinkedList<int[]> mYRegions = new LinkedList<int[]>();

	/**
	 * Only with the nine-patch extension is a chunk or border parsed; otherwise the bitmap is used
	 * whole, with no regions and unset margins.
	 */
	public NinePatch(Bitmap img, boolean has9PatchExtension) {

		if (has9PatchExtension) {

			byte[] chunk = img.getNinePatchChunk();

			// A bitmap decoded from a compiled nine-patch carries its chunk; a raw .9.png has none
			// and still has its guide border.
			if (android.graphics.NinePatch.isNinePatchChunk(chunk)) {
				loadCompiled(img, chunk);
			} else {
				loadUncompiled(img);
			}

		} else {
			mImage = img;
		}

	}

	/**
	 * Load the Nine-Patch data from an uncompiled Nine-Patch image.
	 * This has the form [[x x x......x][x c c...c x][x c c... c x][x x x.....x]], where
	 * x represents a mask pixel, and c represents the image to be displayed <br />
	 * Takes the following actions: <br />
	 * - Sets the image data to the center pixels of the given image
	 * - Adds the X-mappable regions from the top row, excluding corner pixels
	 * - Adds the Y-mappable regions from the left column, excluding corner pixels
	 */
	private void loadUncompiled(Bitmap img) {

		Log.d(TAG, "Uncompiled");
		// We will be iterating over the edges of the border
		int border = 1;
		// The one-pixel guide border is removed on each side; a 50 x 30 file yields a 48 x 28
		// image.
		int width = img.getWidth() - border * 2;
		int height = img.getHeight() - border * 2;

		// Set the image data
		int[] maskedPixels = new int[width * height];
		img.getPixels(maskedPixels, 0, width, border, border, width, height);
		// mImage must be set before setMargins runs, since setMargins takes its bounds from
		// getWidth and getHeight.
		mImage = Bitmap.createBitmap(maskedPixels, width, height, Bitmap.Config.ARGB_8888);

		int[] lineX = new int[width];
		int[] lineY = new int[height];

		// Scan the top edges to calculate x region bounds
		img.getPixels(lineX, 0, width, border, 0, width, 1);// offset by (border, 0) for top edge
		// And scan the left edges to calculate y region bounds
		img.getPixels(lineY, 0, 1, 0, border, 1, height);// offset by (0, border) for left edge

		// Create regions from pixel data
		addRegionsFromMask(lineX, mXRegions);
		// Region bounds are in interior coordinates: index 0 is the first pixel after the corner.
		addRegionsFromMask(lineY, mYRegions);

		// Scan the bottom edges for margin bounds
		img.getPixels(lineX, 0, width, border, height + border, width, 1);// offset by (border, height + border) for bottom edge
		// And scan the right edges for margin bounds
		img.getPixels(lineY, 0, 1, width + border, border, 1, height);// offset by (width + border, border) for right edge

		// Set margin bounds
		setMargins(lineX, lineY);
	}

	/**
	 * Load the Nine-Patch data from a compiled Nine-Patch image
	 *
	 * @param compiled Bitmap of a compiled Nine-Patch
	 * @param chunk	The NinePatch chunk data from the bitmap
	 */
	private void loadCompiled(Bitmap compiled, byte[] chunk) {

		Log.d(TAG, "Compiled");
		// Native byte order is used here and in getChunk, so a chunk written by this class reads
		// back the same on the same device.
		ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());

		buffer.get(); // skip typeof
		byte numXDivs = buffer.get();
		byte numYDivs = buffer.get();
		int patchesTotal = buffer.get();

		int[] colors = new int[patchesTotal];

		// Divs come in (start, end) pairs, so a zero or odd count is rejected with a
		// RuntimeException before any div is read.
		checkDivCount(numXDivs);
		checkDivCount(numYDivs);

		buffer.getInt(); // skip two unused ints
		buffer.getInt();
		int left = buffer.getInt();
		int right = buffer.getInt();
		int top = buffer.getInt();
		int bottom = buffer.getInt();
		// The chunk stores left, right, top, bottom while Rect takes left, top, right, bottom,
		// hence the reordering.
		mMargins = new Rect(left, top, right, bottom);
		buffer.getInt(); // skip an unused int

		// Read regions
		readDivs(mXRegions, numXDivs, buffer);
		// X divs precede Y divs in the chunk, so this order must match the layout written by
		// getChunk.
		readDivs(mYRegions, numYDivs, buffer);

		// Skip colors from individual patches.
		readIntArray(colors, buffer);

		// Set image data
		int h = compiled.getHeight();
		int w = compiled.getWidth();
		int[] interior = new int[w * h];
		// A compiled nine-patch carries no border pixels, so the whole bitmap is the image.
		compiled.getPixels(interior, 0, w, 0, 0, w, h);
		mImage = Bitmap.createBitmap(interior, w, h, Bitmap.Config.ARGB_8888);

	}

    /** Construct the "chunk" header necessary for NinePatchDrawable */
    public byte[] getChunk() {
		int numXDivs = mXRegions.size() * 2;
	    int numYDivs = mYRegions.size() * 2;
		// Each count holds two ints per region, so this is X regions times Y regions; two X
		// regions and one Y region give 4 * 2 / 4 = 2.
		int patchesTotal = numXDivs * numYDivs / 4;

		// 32 bytes cover the four count bytes plus seven header ints; the example above needs 32 +
		// 4 * (4 + 2 + 2) = 64 bytes.
		int bufferSize = 32 + 4 * (numXDivs + numYDivs + patchesTotal);

		ByteBuffer buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder());

		// Header:
		//  byte was_9patch
		//  byte numXDivs
		//  byte numYDivs
		//  byte num_colors
		//  int, int (unused, written as zero)
		//  int left, right, top, bottom padding
		//  int (unused, written as zero)
		// Actual data:
		//  int  offsets_x[numXDivs]
		//  int  offsets_y[numYDivs]
		//  int  colors[num_colors]

		buffer.put((byte) 1); // mark this chunk as a 9-patch!
		buffer.put((byte) (numXDivs)); // number of X divs, two per region
		buffer.put((byte) (numYDivs)); // number of Y divs, two per region
		buffer.put((byte) patchesTotal); // number of productive patches
		buffer.putInt(0); // unused
		buffer.putInt(0); // unused
		// Padding information
		if (mMargins == null) {
			buffer.putInt(0);
			buffer.putInt(0);
			buffer.putInt(0);
			buffer.putInt(0);
		} else {
			// Written in the same left, right, top, bottom order that loadCompiled reads.
			buffer.putInt(mMargins.left);
			buffer.putInt(mMargins.right);
			buffer.putInt(mMargins.top);
			buffer.putInt(mMargins.bottom);
		}
		buffer.putInt(0); // unused

		writeDivs(mXRegions, buffer);
		writeDivs(mYRegions, buffer);

		// Write a fixed color value for each patch
		for(int i = 0; i < patchesTotal; i++) {
			// Every patch gets the same colour word; the chunk needs one int per patch.
			buffer.putInt(0x00000001);
		}
		return buffer.array();
	}

    /** Return a NinePatchDrawable built from this NinePatch data */
	public NinePatchDrawable getNinePatchDrawable(Resources res) {
		// With no margins set, padding comes from the first stretch regions; width 20 with first X
		// region [5, 14] gives left 5 and right 20 - 1 - 14 = 5.
		Rect position = mMargins;
		if (position == null) {
			position = new Rect();
			if(!mXRegions.isEmpty()) {
				int[] firstXRegion = mXRegions.getFirst();
				position.left = firstXRegion[0];
				position.right = getWidth() - 1 - firstXRegion[1];
			}
			if(!mYRegions.isEmpty()) {
				int[] firstYRegion = mYRegions.getFirst();
				position.top = firstYRegion[0];
				position.bottom = getHeight() - 1 - firstYRegion[1];
			}
		}
		return new NinePatchDrawable(res, mImage, getChunk(), position, null);
	}

	/**
	 * Set the margin bounds from binary mask arrays.
	 * @param lineX an array of pixels to search for the left margin
	 * @param lineY an array of pixels to search for the top margin
	 */
	private void setMargins(int[] lineX, int [] lineY) {
		// Set default to -1 (no margin) ...
		int left = -1, top = -1, right = getWidth() - 1, bottom = getHeight() - 1;
		// ... through a max of image bounds, ...
		for (int x = 0; x <= right ; x++) {
			// lineX holds the bottom guide row; its first nonzero pixel gives the left margin.
			if (lineX[x] != 0) {
				left = x;
				break;
			}
		}
		for (int y = 0; y <= bottom ; y ++) {
			if (lineY[y] != 0) {
				top = y;
				break;
			}
		}
		// ... up to correct values where necessary.
		if (left == -1 && top == -1) {
			// With no marks on either guide edge, margins stay unset and padding is derived later
			// from the regions.
			mMargins = null;
		} else {
			if(top == -1) {
				top = 0;
				bottom = getHeight() - 1;
			} else {
				// Bottom margin is at least the value of the top margin
				bottom = top;
				for (int y = top+1; y <= getHeight() - 1 && lineY[y] != 0; y ++) {
					bottom = y;
				}
			}
			if(left == -1) {
				left = 0;
				right = getWidth() - 1;
			} else {
				// Right margin is at least the value of the left margin
				right = left;
				// Only the first continuous run counts; width 10 with the bottom row marked at
				// 2..6 gives left 2 and right margin 10 - 1 - 6 = 3.
				for (int x = left+1; x <= getWidth() - 1 && lineX[x] != 0; x++) {
					right = x;
				}
			}
			// Convert the right and bottom bounds to margins
			mMargins = new Rect(left, top, getWidth() - 1 - right, getHeight() - 1 - bottom);
		}

	}

	/**
	 * Turns a guide line into (lower, upper) pairs in ascending order, one per run of nonzero
	 * pixels; any nonzero value counts as marked, whatever its colour.
	 */
	private static void addRegionsFromMask(int[] mask, LinkedList<int[]> target) {

		boolean inRegion = false;
		int lower = 0;
		if (mask[0] != 0) {
			inRegion = true;
		}

		for(int i = 1; i < mask.length; i++) {

			if(inRegion) {
				if(mask[i] == 0) {
					// Upper is inclusive: the last marked pixel before the run ended.
					target.add(new int[]{lower, i-1});
					inRegion = false;
				}
			} else {
				if(mask[i] != 0) {
					lower = i;
					inRegion = true;
				}
			}
		}

		// If ending while inside a region, add the last region
		if(inRegion) {
			target.add(new int[]{lower, mask.length - 1});
		}
	}

	public int getHeight() {
		return mImage.getHeight();
	}

	public int getWidth() {
		return mImage.getWidth();
	}

	private static void checkDivCount(int dim) {
		if ((dim == 0) || (dim & 0x01) != 0) {
			throw new RuntimeException("invalid nine-patch: " + dim);
		}
	}

	private static void readIntArray(int[] array, ByteBuffer buffer) {
		for (int i = 0, n = array.length; i < n; i++) {
			array[i] = buffer.getInt();
		}
	}

	private static void readDivs(LinkedList<int[]> regions, int numDivs, ByteBuffer buffer) {

		int numRegions = numDivs / 2;
		for (int i = 0; i < numRegions; i++) {
			// The chunk's div end is exclusive; regions hold the last stretched pixel.
			int[] div = {buffer.getInt(), buffer.getInt() - 1};
			regions.add(div);
		}
	}

	private static void writeDivs(LinkedList<int[]> regions, ByteBuffer buffer) {

		for(int[] region : regions) {
			buffer.putInt(region[0]);
			buffer.putInt(region[1] + 1);
		}
	}

	/** Returns true if the margin bounds have not been assigned */
	public boolean areMarginsUnset() {
		return mMargins == null;
	}

	/** Returns true if the left/right and top/bottom margins cross in their center */
	public boolean areMarginsOverlapped() {
		// Dereferences mMargins, so callers must check areMarginsUnset first.
		return mMargins.left + mMargins.right > getWidth() ||
				mMargins.top + mMargins.bottom > getHeight();
	}

	/** Unsets the margin bounds */
	public void unsetMargins() {
		mMargins = null;
	}

	/** Sets the margin bounds to zero */
	public void resetMargins() {
		mMargins = new Rect();
	}

	/** Force margins to be in range */
	private void checkMargins() {
		if(mMargins != null) {
			// Each side is clamped into 0..size of its axis, keeping the drawing loops in
			// makeBitmap inside the pixel array.
			mMargins.left = Math.min(Math.max(
					mMargins.left, 0), getWidth());
			mMargins.right = Math.min(Math.max(
					mMargins.right, 0), getWidth());
			mMargins.top = Math.min(Math.max(
					mMargins.top, 0), getHeight());
			mMargins.bottom = Math.min(Math.max(
					mMargins.bottom, 0), getHeight());
		}
	}

	public float[] getMarginsAsPoints() {
		// Returns the content rectangle as left, top, right and bottom coordinates rather than
		// margins; all zeros when margins are unset.
		return mMargins == null ? new float[]{0, 0, 0, 0}
				: new float[]{
				mMargins.left,
				mMargins.top,
				getWidth() - mMargins.right,
				getHeight() - mMargins.bottom
			};
	}

	public void saveToFile(File file, boolean showGuides) throws IOException {
		writeFile(file, showGuides ? makeBitmap(null) : mImage);
	}

	public void saveToFile(File file, LinkedList<RegionView> regions) throws IOException {
		writeFile(file, makeBitmap(regions));
	}

	private static void writeFile(File file, Bitmap bitmap) throws IOException {
		FileOutputStream os = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
		} finally {
			os.close();
		}
	}

	private Bitmap makeBitmap(LinkedList<RegionView> regions) {

		int bufferWidth = getWidth()+2;
		int bufferHeight = getHeight()+2;
		int[] pixels = new int[bufferWidth * bufferHeight];
		// Copies the image at offset (1, 1) of a buffer two pixels larger each way, leaving a
		// one-pixel border for the guides.
		mImage.getPixels(pixels, bufferWidth+1, bufferWidth, 0, 0, bufferWidth-2, bufferHeight-2);

		// With no editor regions given, the stored regions are drawn; otherwise the RegionView
		// bounds replace them.
		if(regions == null) {
			for (int[] region : mXRegions) {
				for (int x = Math.max(region[0], 0); x <= region[1] && x < bufferWidth - 2; x++) {
					// Top border row; x + 1 skips the corner. Opaque black is nonzero, so it reads
					// back as marked.
					pixels[x + 1] = Color.BLACK;
				}
			}
			for (int[] region : mYRegions) {
				for (int y = Math.max(region[0], 0); y <= region[1] && y < bufferHeight - 2; y++) {
					// Left border column, one row down to skip the corner.
					pixels[(y + 1) * bufferWidth] = Color.BLACK;
				}
			}
		} else {
			for (RegionView region : regions) {
				if(region.isHorizontal()) {
					for (int x = Math.max(region.mLowerBound, 0); x <= region.mUpperBound && x < bufferWidth - 2; x++) {
						pixels[x + 1] = Color.BLACK;
					}
				} else {
					for (int y = Math.max(region.mLowerBound, 0); y <= region.mUpperBound && y < bufferHeight - 2; y++) {
						pixels[(y + 1) * bufferWidth] = Color.BLACK;
					}
				}
			}
		}

		if(mMargins != null) {
			// Clamp first so the margin loops below start inside the image.
			checkMargins();
			for (int x = mMargins.left; x < getWidth() - mMargins.right && x < bufferWidth-2; x++) {
				// Bottom border row, shifted one column past the corner.
				pixels[(bufferHeight-1) * bufferWidth + 1 + x] = Color.BLACK;
			}
			for (int y = mMargins.top; y < getHeight() - mMargins.bottom && y < bufferHeight-2; y++) {
				// Right border column: y * bufferWidth + bufferWidth * 2 - 1 is the last pixel of
				// row y + 1.
				pixels[y * bufferWidth + bufferWidth*2-1] = Color.BLACK;
			}
		}

		return Bitmap.createBitmap(pixels, bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
	}
}
