/*
 * Gives each RecyclerView grid cell offsets so columns are separated by equal gaps of spacing
 * pixels. With includeEdge it also adds spacing on the outer left and right, above the first row
 * and below every row.
 */
package com.elvaren.android.sticker.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int positionOffset = 0;

    public GridSpacingItemDecoration(int spanCount, int spacing, int positionOffset, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        // The offset is multiplied by spanCount - 1, so with 3 columns an offset of 1 shifts
        // positions by 2 and puts the first item in the last column.
        this.positionOffset = (spanCount-1) * positionOffset;
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) + positionOffset; // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Example with 3 columns and spacing 12: columns 0, 1, 2 get left/right 12/4, 8/8,
            // 4/12, so each inner gap adds up to 12. Without edges they get 0/8, 4/4, 8/0.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
