/*
 * Draws a selection underline beneath a row of child tab views, sliding it and blending its color
 * between adjacent tabs as scroll progress is reported. onPageScrolled stores the position and
 * fraction and invalidates, and onDraw reads them to interpolate the underline's edges and color.
 * Colors come from a custom colorizer when one is set, otherwise from the internal
 * IndicatorColorizer; setting explicit colors drops the custom one.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

public class SlidingTabStrip extends LinearLayout {
    /**
     * Alpha given to the theme foreground color for the bottom border, 0x26 out of 255.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

    private final int mBottomBorderThickness;
    private final Paint mBottomBorderPaint;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private final int mDefaultBottomBorderColor;

    private final IndicatorColorizer mDefaultColorizer;

    private int mSelectedPosition;
    private float mSelectionOffset;

    private int mIndicatorPaddingLeft = 0;
    private int mIndicatorPaddingRight = 0;

    private SlidingTabLayout.TabColorizer mCustomTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default as a view group, so without this the indicator
        // would never be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        mDefaultBottomBorderColor = setColorAlpha(themeForegroundColor, DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        mDefaultColorizer = new IndicatorColorizer();
        mDefaultColorizer.setColors(0xFF33B5E5);

        mBottomBorderThickness = (int) (0 * density);
        mBottomBorderPaint = new Paint();
        mBottomBorderPaint.setColor(mDefaultBottomBorderColor);

        // One density-independent pixel, truncated to int; at density 2.0 this is 2 px.
        mSelectedIndicatorThickness = (int) (1 * density);
        mSelectedIndicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        mCustomTabColorizer = null;
        mDefaultColorizer.setColors(colors);
        invalidate();
    }

    void onPageScrolled(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // A non-null custom colorizer always wins; setSelectedIndicatorColors clears it so the
        // default is used again.
        final SlidingTabLayout.TabColorizer tabColorizer = mCustomTabColorizer != null
                ? mCustomTabColorizer
                : mDefaultColorizer;


        // Bottom border across the whole strip
        canvas.drawRect(0f, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);

        if (childCount > 0) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(mSelectedPosition);

            // Interpolation happens only mid-swipe and only when a next tab exists; the last tab
            // keeps its own bounds and color.
            if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(mSelectedPosition + 1);
                if (color != nextColor) {
                    // The ratio weights the next tab's color, so offset 0 gives the current color
                    // and values near 1 approach the next; the result is opaque because
                    // blendColors rebuilds it with Color.rgb.
                    color = blendColors(nextColor, color, mSelectionOffset);
                }

                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Linear blend of edges: with offset 0.25, current left 0 and next left 200, left
                // = 0.25*200 + 0.75*0 = 50.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);

            }

            mSelectedIndicatorPaint.setColor(color);
            // Indicator padding insets both ends; the bar sits flush with the bottom edge.
            canvas.drawRect(left + mIndicatorPaddingLeft, height - mSelectedIndicatorThickness, right - mIndicatorPaddingRight, height, mSelectedIndicatorPaint);
        }
    }

    private static int setColorAlpha(int color, byte alpha) {
        // Keeps the RGB channels and replaces only the alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * 두개의 Color Blending을 위한 함수
     * @param color1 섞을 첫번째 색상
     * @param color2 섞을 두번째 색상
     * @param ratio Color1이 차지하는 비율 0일 경우 color2, 1일 경우 color1이 나옴
     * @return 섞인 색상
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Weighted average per channel: red 200 and 100 at ratio 0.25 gives 0.25*200 + 0.75*100 =
        // 125, truncated toward zero.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class IndicatorColorizer implements SlidingTabLayout.TabColorizer {
        private int[] mColors;


        @Override
        public final int getIndicatorColor(int position) {
            // Colors cycle by position: with three colors, position 4 uses index 1. The array must
            // be set and non-empty, or this throws.
            return mColors[position % mColors.length];
        }

        void setColors(int... colors) {
            mColors = colors;
        }

    }
}
