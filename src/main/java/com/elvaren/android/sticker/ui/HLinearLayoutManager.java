/*
 * A LinearLayoutManager whose smooth scrolls take a time derived from how far the target is from
 * the visible items, and end with the target centered. smoothScrollToPosition estimates a pixel
 * distance from the first child and passes it, with spacing, to ScaledSmoothScroller. That
 * scroller turns the distance into a total duration and a centering offset.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class HLinearLayoutManager extends LinearLayoutManager {
    private final int spacing;
    private Context context;
    private ScrollListener scrollListener;

    public HLinearLayoutManager(Context context, int spacing) {
        super(context);
        this.context = context;
        this.spacing = spacing;
    }

    public HLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int spacing) {
        super(context, orientation, reverseLayout);
        this.context = context;
        this.spacing = spacing;
    }

    public HLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int spacing) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.spacing = spacing;
    }

    @Override public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int duration = 0;
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild != null) {
            // Example: a first child 200 px wide, first visible position 3 and target 8 give 200 *
            // (3 + 2 - 8) = -600, taken as 600. A target two past the first visible item gives 0,
            // so the child's y is used instead. With no children the value stays 0.
            duration = Math.abs(firstChild.getWidth() * (findFirstVisibleItemPosition() + 2 - position));
            if (duration == 0) {
                duration = (int)Math.abs(firstChild.getY());
            }
        }
        RecyclerView.SmoothScroller smoothScroller = new ScaledSmoothScroller(recyclerView.getContext(), duration, spacing);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override public void scrollToPositionWithOffset(int position, int offset) {
        super.scrollToPositionWithOffset(position, offset);
        if (scrollListener != null) {
            scrollListener.onScrolled();
        }
    }

    private class ScaledSmoothScroller extends LinearSmoothScroller {
        private final float distance;
        private final float scrollSpeed;

        public ScaledSmoothScroller(Context context, int distance, int spacing) {
            super(context);
            this.distance = distance;
            // calculateSpeedPerPixel gives milliseconds per pixel, so speed is the default time
            // for the whole distance, truncated and raised to at least 100. From 10000 up, spacing
            // is used as that time instead.
            float speed = (int) (calculateSpeedPerPixel(context.getResources().getDisplayMetrics()) * Math.abs(distance));
            scrollSpeed = distance < 10000 ? (speed < 100 ? 100 : speed) : spacing;
        }

        @Override public PointF computeScrollVectorForPosition(int targetPosition) {
            return HLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * Time grows linearly with dx, e.g. dx 300, distance 600, speed 400 gives 200. With
         * distance 0 the default per-pixel time is used.
         */
        @Override protected int calculateTimeForScrolling(int dx) {
            return distance == 0 ? super.calculateTimeForScrolling(dx) : (int) (dx / distance * scrollSpeed);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the shift that lines up the view's center with the box's center; for
            // example, a box from 0 to 1080 and a view from 100 to 300 give 540 - 200 = 340.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    public interface ScrollListener {
        void onScrolled();
    }
}
