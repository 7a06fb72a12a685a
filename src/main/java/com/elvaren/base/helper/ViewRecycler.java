package com.elvaren.base.helper;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Unhooks a torn-down view tree from its drawables and children, so the bitmaps behind them can
 * be freed even while something still holds the views.
 */
public class ViewRecycler {

    public static void recycleView(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleView(group.getChildAt(i));
            }
            // An AdapterView does not support removeAllViews.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public static void recycle(View view) {
        recycleView(view);
    }

    public static void recycleViewList(List<WeakReference<View>> views) {
        if (views != null) {
            for (WeakReference<View> ref : views) {
                recycleView(ref.get());
            }
        }
    }
}
