/*
 * A GridLayoutManager whose smoothScrollToPosition reuses one PositionSmoothScroller built in the
 * constructor, resetting its target before each start.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    private RecyclerView.SmoothScroller positionScroller;

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        // Defaults to a vertical grid that is not reversed.
        this(context, spanCount, GridLayoutManager.VERTICAL, false);
    }

    public SmoothScrollGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        positionScroller = new PositionSmoothScroller(context, this);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Because the scroller is shared, each new scroll restarts the same instance with the new
        // target.
        positionScroller.setTargetPosition(position);
        startSmoothScroll(positionScroller);
    }

}
