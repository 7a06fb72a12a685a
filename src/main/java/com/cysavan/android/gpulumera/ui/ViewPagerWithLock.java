package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages can be locked against swiping: once locked, pages change only through setCurrentItem
 * (the tab bar).
 */
public class ViewPagerWithLock extends ViewPager {
    private boolean swipeLocked;

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLock() {
        swipeLocked = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }
}
