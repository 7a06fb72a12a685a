/*
 * Grid layout manager whose vertical scrolling the owning code can switch off and on at run time
 * through setScrollEnabled.
 */
package com.cysavan.android.gpulumera.edit.logo;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

public class GridLayoutManagerWidthDisable extends GridLayoutManager
{
    private boolean scrollEnabled = true;

    public GridLayoutManagerWidthDisable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GridLayoutManagerWidthDisable(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManagerWidthDisable(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public void setScrollEnabled(boolean flag) {
        scrollEnabled = flag;
    }

    /**
     * The flag is ANDed with the base answer. Disabling it blocks vertical scrolling, while
     * enabling it only restores what the base orientation allows. Horizontal scrolling is
     * unaffected.
     */
    @Override
    public boolean canScrollVertically() {
        //Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
        return scrollEnabled && super.canScrollVertically();
    }

}
