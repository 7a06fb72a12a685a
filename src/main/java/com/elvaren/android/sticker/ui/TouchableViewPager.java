/*
 * A ViewPager that hands every touch event it dispatches to an optional TouchListener first, then
 * dispatches it as usual. The listener only observes and cannot change how the event is handled or
 * what is returned.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchableViewPager extends ViewPager {
    private TouchListener touchListener;

    public TouchableViewPager(Context context) {
        super(context);
    }

    public TouchableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener sees events even when a child ends up consuming them.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    public void setOnTouchCustomListener(TouchListener listener) {
        this.touchListener = listener;
    }

    public interface TouchListener {
        void onTouch(MotionEvent event);
    }
}
