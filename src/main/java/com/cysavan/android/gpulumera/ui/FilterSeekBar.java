/*
 * Seek bar drawn as two flat horizontal bars: a full-width background track and a filled segment
 * from the position of value zero to the thumb. onMeasure stores the full rectangle through
 * setRect, and calcRect recomputes the segment's ends whenever the value, normalized value or size
 * changes. onDraw centers both bars vertically, with a thickness chosen by the push flag, and
 * callers set color and alpha on the two paints.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.StartPointSeekBar;

public class FilterSeekBar extends StartPointSeekBar {

    private Paint mBackgroundPaint, mValuePaint;
    private RectF mRect, mRectSel;
    private float mPressedHeight;
    private float mNormalHeight;

    /**
     * Pushed is the default, so the pressed height is used until setPush(false).
     */
    private boolean mIsPush = true;

    public FilterSeekBar(Context context) {
        super(context);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (context != null) {
            try {
                // If a lookup throws, that height stays 0 and its bars have zero height. onDraw
                // uses mPressedHeight while pushed and mNormalHeight otherwise.
                mNormalHeight = context.getResources().getDimension(R.dimen.di_seekbar_height); // 일반
                mPressedHeight = context.getResources().getDimension(R.dimen.di_seekbar_height_sel); // 누를 떄
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(0xffe7e9e8);
            mValuePaint = new Paint();
            mRect = new RectF();
            mRectSel = new RectF();
        }
    }

    /**
     * Sets only the selection's vertical extent; its horizontal ends come from calcRect, so the
     * two can run in either order.
     */
    public void setRect(int width, int height) {
        if (mRect != null) {
            mRect.set(0, 0, width, height);
        }

        if (mRectSel != null) {
            mRectSel.top = 0;
            mRectSel.bottom = height;
        }
    }

    @Override
    protected float normalizedToScreen(double normalizedCoord) {
        // Maps 0..1 across the width minus 2 px; example: width 402 and 0.5 give 200.
        return (float) (normalizedCoord * (getWidth() - 2));
    }

    @Override
    public void setValue(double value) {
        // The segment is recomputed before the inherited listener is notified with the raw value
        // and the view redraws.
        super.setValue(value);
        calcRect();
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calcRect();
    }

    @Override
    protected void setNormalizedValue(double value) {
        super.setNormalizedValue(value);
        calcRect();
    }

    private void calcRect() {
        float thumbPos = normalizedToScreen(getNormalizedThumbValue());
        if (mRectSel != null) {
            // The segment starts at the screen position of value 0. Example: width 402, zero at
            // normalized 0.5 gives 200, and a thumb at 0.25 gives 100; the difference is -100, so
            // left moves to 100 and the segment is empty. Only thumbs to the right of zero are
            // filled.
            mRectSel.left = normalizedToScreen(valueToNormalized(0));
            mRectSel.right = thumbPos;

            if ((mRectSel.right - mRectSel.left) < 0) {
                mRectSel.left = mRectSel.right;
            }
        }
    }

    public void setPaintColor(int color) {
        if (mValuePaint != null) {
            mValuePaint.setColor(color);
        }
    }

    /**
     * This int overload changes only the two paints, not the view's own alpha.
     */
    public void setAlpha(int alpha) {
        if (mValuePaint != null) {
            mValuePaint.setAlpha(alpha);
        }

        if (mBackgroundPaint != null) {
            mBackgroundPaint.setAlpha(alpha);
        }
    }

    public void setPush(boolean isPush) {
        mIsPush = isPush;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paints and rectangles stay null when built with a null context, and then nothing is
        // drawn.
        if (mRect == null || mRectSel == null || mBackgroundPaint == null || mValuePaint == null) return;

        if (mIsPush) {
            // Both bars are centered on the rect's vertical middle; example: height 60 and pressed
            // height 12 span y 24 to 36.
            canvas.drawRect(mRect.left, mRect.centerY() - mPressedHeight / 2, mRect.right, mRect.centerY() + mPressedHeight / 2, mBackgroundPaint);
            canvas.drawRect(mRectSel.left, mRectSel.centerY() - mPressedHeight / 2, mRectSel.right, mRectSel.centerY() + mPressedHeight / 2, mValuePaint);
        } else {
            canvas.drawRect(mRect.left, mRect.centerY() - mNormalHeight / 2, mRect.right, mRect.centerY() + mNormalHeight / 2, mBackgroundPaint);
            canvas.drawRect(mRectSel.left, mRectSel.centerY() - mNormalHeight / 2, mRectSel.right, mRectSel.centerY() + mNormalHeight / 2, mValuePaint);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given whatever their mode and feeds them to setRect before
        // recording the measured size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setRect(width, height);
        setMeasuredDimension(width, height);
    }

}
