/*
 * Turns the gap from dp into pixels once in the constructor, reserves that many pixels to the
 * right and below each child in getItemOffsets, and in onDraw fills the strip under each visible
 * child with the drawable.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of gapDp below and to the right of every row and, when resId is not 0, paints that
 * drawable in the gap below each row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int gap;

    public DividerItemDecoration(Context context, @DrawableRes int resId, int gapDp) {
        divider = resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
        // For example, gapDp 8 on a screen of density 2.625 gives 21 pixels; Math.round takes the
        // nearest whole pixel.
        gap = Math.round(gapDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, gap, gap);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // With resId 0 there is no drawable, but getItemOffsets still leaves the gap, so rows stay
        // spaced with nothing painted.
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The strip runs to right + gap, so it also fills the corner where the right gap and
            // the bottom gap meet.
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + gap, child.getBottom() + gap);
            divider.draw(canvas);
        }
    }
}
