/*
 * Drives a RecyclerView smooth scroll to an adapter position along the given LinearLayoutManager's
 * orientation. It moves at a fixed 100 ms per inch and, in vertical lists, aligns the target item
 * with the top edge.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.DisplayMetrics;

class PositionSmoothScroller extends LinearSmoothScroller {
    private LinearLayoutManager mLayoutManager;
    private PointF mScrollVector = new PointF(0, 0);

    public PositionSmoothScroller(Context context, LinearLayoutManager manager) {
        super(context);

        mLayoutManager = manager;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // A target before the first fully visible item scrolls backward (-1), otherwise forward;
        // when no item is fully visible that position is -1, so the direction is 1.
        int direction = targetPosition < mLayoutManager.findFirstCompletelyVisibleItemPosition() ? -1 : 1;

        if(mLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
            mScrollVector.set(direction, 0);
            return mScrollVector;
        } else {
            mScrollVector.set(0, direction);
            return mScrollVector;
        }
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        final float MILLISECONDS_PER_INCH = 100;
        // For example, at 480 dpi, 100 / 480 ≈ 0.21 ms per pixel.
        return MILLISECONDS_PER_INCH / (float) displayMetrics.densityDpi;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
