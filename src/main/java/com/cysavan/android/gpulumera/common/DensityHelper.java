package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.util.TypedValue;
import android.widget.TextView;

import com.elvaren.base.display.DisplayHelper;

/**
 * The app's DisplayHelper, under the names the app's screens call: a size is scaled by the guide
 * ratio only on screens that need it (see DisplayHelper).
 */
public class DensityHelper extends DisplayHelper {

    /** How fitText treats the text size: NONE keeps the size the view has. */
    public enum FitMode {
        NONE
    }

    protected DensityHelper(Context context) {
        super(context);
    }

    public static DensityHelper getInstance(Context context) {
        // Takes over the shared instance when a plain DisplayHelper was made first; both measure
        // the same display.
        synchronized (instanceLock) {
            if (!(instance instanceof DensityHelper)) {
                instance = new DensityHelper(context.getApplicationContext());
            }
            return (DensityHelper) instance;
        }
    }

    /** True on screens whose sizes are scaled from the dimens (see DisplayHelper's ratio). */
    public boolean isLargeScreen() {
        return scaled;
    }

    public boolean needsAdjust() {
        return scaled;
    }

    public void setTextSize(TextView view, @DimenRes int dimen) {
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(dimen));
        }
    }

    public float toPixel(float dp) {
        return dpToPx(dp);
    }

    public float toScaledPixel(float dp) {
        return dpToJpPx(dp);
    }

    public int convertDp(int dp) {
        return jpDpToPx(dp);
    }

    public float scale(float px) {
        return jpPxToPx(px);
    }

    /**
     * Gives the views the layout width (for example -2, wrap_content); with FitMode.NONE their text
     * size is left as it is. minSize is the smallest text size a shrinking mode would go to.
     */
    public void fitText(int minSize, FitMode mode, int width, TextView... views) {
        setWidths(width, views);
    }

    // The beauty views' members.
    public float spToPx(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
