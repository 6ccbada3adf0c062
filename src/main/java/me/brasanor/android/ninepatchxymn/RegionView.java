package me.brasanor.android.ninepatchxymn;

import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A draggable, mappable region for a NinePatch XY mode
 */
public class RegionView extends ImageView implements View.OnTouchListener {

	private EditorActivity mContext;

	/** True if this is an X mode view. Affects rotation, position, and drag calculations */
	private boolean mIsHorizontal;

	/**
	 * The upper and lower bounds of this region. <br/>
	 * Not public!
	 * Structure modifications (add, delete, ...) should be made through methods of the
	 * owning {@link EditorActivity}, which maintains regions in an ordered, consistent state.
	 * Modifications of the bounds should be made through this interface, which maintains the
	 * visual appearance, handles user interaction, and checks for bound consistency.
	 */
	int mLowerBound, mUpperBound;

	/**
	 * Bounds are inclusive pixel indices in nine-patch coordinates; the view is placed in screen
	 * coordinates through the image matrix.
	 */
	public RegionView(EditorActivity context, boolean isHorizontal, int initialLower, int initialUpper, int width, int height) {
		super(context);
        mContext = context;
        mIsHorizontal = isHorizontal;
		mLowerBound = initialLower;
		mUpperBound = initialUpper;

		setBackgroundResource(mIsHorizontal ? R.drawable.horizontal : R.drawable.vertical);

		refreshView();

		setOnTouchListener(this);
	}

    public void setBounds(int lower, int upper) {
        mLowerBound = lower;
        mUpperBound = upper;
        refreshView();
    }

	public void setUpperBound(int bound) {
	    mUpperBound = bound;
        refreshView();
    }

	public void setLowerBound(int bound) {
	    mLowerBound = bound;
        refreshView();
    }
	
	public boolean isHorizontal() { return mIsHorizontal; }
	
	/** Resize and re-position the region view according to the stored values */
	public void refreshView() {

		if(mContext.mIsEditingMargins) {

            setVisibility(View.GONE);

        } else {

            float[] bounds = getMappedBounds();

            // An X region spans the full height and a Y region the full width.
            int viewWidth = (int) (mIsHorizontal ? (bounds[2] - bounds[0]) : ViewGroup.LayoutParams.MATCH_PARENT);
            int viewHeight = (int) (!mIsHorizontal ? (bounds[3] - bounds[1]) : ViewGroup.LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

            // The image is expected to sit in a RelativeLayout; its margins are added so the
            // region lines up with the drawn image.
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mContext.mImage.getLayoutParams();

            if(mIsHorizontal) {
                params.leftMargin = (int) (bounds[0] + imageParams.leftMargin);
                params.topMargin = 0;
                // A span of zero or less, such as upper below lower, hides the view instead of
                // giving it a negative size.
                if(viewWidth <= 0) setVisibility(View.GONE);
                else setVisibility(View.VISIBLE);
            } else {
                params.topMargin = (int) (bounds[1] + imageParams.topMargin);
                params.leftMargin = 0;
                if(viewHeight <= 0) setVisibility(View.GONE);
                else setVisibility(View.VISIBLE);
            }

            setLayoutParams(params);
        }

	}

    private float[] getMappedBounds() {
        float[] newPts = new float[4];

        newPts[0] = mLowerBound;
        // Upper + 1 makes the mapped span cover the last pixel; bounds 3..5 give the span 3..6,
        // three pixels wide before scaling. X and y slots get the same values so either
        // orientation reads its own axis.
        newPts[2] = mUpperBound + 1;
        newPts[1] = mLowerBound;
        newPts[3] = mUpperBound + 1;

        mContext.mImage.getImageMatrix().mapPoints(newPts);

        return newPts;
    }

    /** Constants used by onTouch to track which edge is currently being dragged */
	public static final int DRAG_NONE = -1, DRAG_LOWER = 0, DRAG_UPPER = 1, DRAG_BOTH = 2;
	
	/** The location of the event's ACTION_DOWN component. Used to calculate the total drag re-locate */
	float mDragStart = 0;
	
	/** The active drag edge. See static int constants above */
	int mDragEdge = DRAG_NONE;
	
	/** The mapped lower bound at the start of a drag event */
	int mLowerBoundDragStart = 0;
	
	/** The mapped upper bound at the start of a drag event */
	int mUpperBoundDragStart = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

        boolean handled;
		
		// Position of bounds normalized to canvas
		float[] newPts = getMappedBounds();
		
		switch(event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			// Save drag start values
			mLowerBoundDragStart = (int) newPts[mIsHorizontal ? 0 : 1];
			mUpperBoundDragStart = (int) newPts[mIsHorizontal ? 2 : 3];
			float dragStartRelative = mIsHorizontal ? event.getX() : event.getY();
			// Raw screen coordinates are kept because the view itself moves while dragging, which
			// would shift view-relative coordinates.
			mDragStart = mIsHorizontal ? event.getRawX() : event.getRawY();

            // Get edge sensitivity from preferences OR use default
            String sensitivity = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString(PreferenceActivity.PREF_EDGE_SENSITIVITY, "");
            double EDGE_TOLERANCE = 20;
            try {
                // An empty or non-numeric preference keeps 20; any parsed value below 10 is raised
                // to 10.
                EDGE_TOLERANCE = Math.max(Double.valueOf(sensitivity), 10);
            } catch(NumberFormatException e) {
                // Keep the default tolerance
            }

			// Check which edge is being modified
			if ((mIsHorizontal ? getWidth() : getHeight()) - dragStartRelative < EDGE_TOLERANCE) {
				mDragEdge = DRAG_UPPER;
			} else if (dragStartRelative < EDGE_TOLERANCE) {
				mDragEdge = DRAG_LOWER;
			} else {
        		// Check remote/collapsed edges
				if((mIsHorizontal ? event.getY() : event.getX()) < EDGE_TOLERANCE * 2 ||
						(mIsHorizontal ? v.getHeight() - event.getY() : v.getWidth() - event.getX()) < EDGE_TOLERANCE * 2) {
					mDragEdge = DRAG_BOTH;
				} else {
					// The event is not consumed when no edge was hit.
					handled = false;
	                break;
				}
        	}
			handled = true;
            break;
		
		case MotionEvent.ACTION_UP:
			mDragEdge = DRAG_NONE;
			// Dragging can reorder regions, so the owner re-sorts them once the finger lifts.
			mContext.sortRegions();
			handled = true;
            break;
		
		case MotionEvent.ACTION_MOVE:
			// If no drag edge selected, don't do anything
			if(mDragEdge == DRAG_NONE) {
                handled = false;
                break;
            }
			
			// Calculate displacement
			float displacement;
			if(mIsHorizontal) displacement = event.getRawX() - mDragStart;
			else displacement = event.getRawY() - mDragStart;
			
			// Value of unscaled margins
			Matrix inverse = new Matrix();
	        // If the matrix cannot be inverted, the bounds stay unchanged but the event is still
	        // consumed.
	        if (mContext.mImage.getImageMatrix().invert(inverse)) {
				
	        	// Add delta to only the active bounds
	        	int lowerEdge = (int) (mLowerBoundDragStart + displacement);
	        	int upperEdge = (int) (mUpperBoundDragStart + displacement);
				newPts[0] = newPts[1] = lowerEdge;
				newPts[2] = newPts[3] = upperEdge;
		
				// Set the new values to this region's underlying bounds
				inverse.mapPoints(newPts);
				if(mDragEdge != DRAG_UPPER) {
					// Adding 0.5 before truncating rounds the non-negative pixel value to nearest;
					// lower is kept at 0 or above and upper at most the last pixel index.
					mLowerBound = Math.max((int) (newPts[mIsHorizontal ? 0 : 1] + 0.5), 0);
				}
				if(mDragEdge != DRAG_LOWER) {
					// The mapped upper edge is that of upper + 1 (see getMappedBounds), hence the - 1.
					mUpperBound = Math.min((int) (newPts[mIsHorizontal ? 2 : 3] + 0.5) - 1,
							(mIsHorizontal ? mContext.mNinePatch.getWidth() - 1 : mContext.mNinePatch.getHeight() - 1));
				}
				// Refresh drawn view
				refreshView();
			}
			
			// Event handled
			handled = true;
            break;

		default:
			// Irrelevant event, so don't handle
			handled = false;
		}

        return handled;
	}
}
