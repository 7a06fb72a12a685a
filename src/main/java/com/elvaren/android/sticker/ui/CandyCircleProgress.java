/*
 * Shows an indeterminate circular spinner by installing a CircularSpinnerDrawable as the
 * ProgressBar's indeterminate drawable in every constructor. When the view leaves its window, the
 * drawable is stopped and the reference dropped, so its animators stop sending updates.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elvaren.android.sticker.style.TextStyler;

public class CandyCircleProgress extends ProgressBar {

    private CircularSpinnerDrawable spinner;

    public CandyCircleProgress(Context context) {
        super(context);
        initSpinner(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpinner(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSpinner(context.getApplicationContext());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSpinner(context.getApplicationContext());
    }

    private void initSpinner(Context context) {
        // TextStyler converts 1.88 using the application context to get the stroke width. The
        // drawable later derives a wider stroke from its bounds, but never a thinner one than
        // this.
        spinner = new CircularSpinnerDrawable(TextStyler.getInstance3(context).dpToJpPxRounded(1.88f));
        setIndeterminateDrawable(spinner);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinner != null) {
            spinner.stop();
            spinner = null;
        }
    }

}
