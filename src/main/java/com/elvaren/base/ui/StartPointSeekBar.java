/*
 * Keeps the thumb position as a fraction of the attribute range, starting at the fraction for
 * value 0. On each touch-down or move it turns the finger's x inside the padding into that
 * fraction, clamps it to 0..1, redraws, and reports the matching value to the listener.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.R;

/**
 * A seek bar over minValue..maxValue (attributes; -100..100 by default) whose fill starts at a
 * point such as 0. Subclasses draw it; this class keeps the thumb and follows the finger.
 */
public class StartPointSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onValueChanged(StartPointSeekBar bar, double value);
    }

    protected OnSeekBarChangeListener listener;
    private double minValue = -100;
    private double maxValue = 100;
    private double normalizedValue = 0.5;

    public StartPointSeekBar(Context context) {
        super(context);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyle, 0);
        minValue = a.getFloat(R.styleable.StartPointSeekBar_minValue, (float) minValue);
        maxValue = a.getFloat(R.styleable.StartPointSeekBar_maxValue, (float) maxValue);
        a.recycle();
        // The thumb starts at value 0: the middle for -100..100, the left end for 0..100.
        normalizedValue = valueToNormalized(0);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(double value) {
        setNormalizedValue(valueToNormalized(value));
    }

    protected void setNormalizedValue(double value) {
        normalizedValue = Math.max(0, Math.min(1, value));
        invalidate();
    }

    public double getNormalizedThumbValue() {
        return normalizedValue;
    }

    protected double valueToNormalized(double value) {
        // Equal bounds give 0 instead of dividing by zero.
        return maxValue == minValue ? 0 : (value - minValue) / (maxValue - minValue);
    }

    protected float normalizedToScreen(double normalizedCoord) {
        // With padding 10 on both sides and a width of 300, fraction 0.5 maps to x = 10 + 0.5 *
        // 280 = 150.
        return (float) (getPaddingLeft() + normalizedCoord * (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Keeps parents such as scrolling containers from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            setNormalizedValue(width <= 0 ? 0 : (event.getX() - getPaddingLeft()) / width);
            if (listener != null) {
                // Converts back to the range: fraction 0.75 on -100..100 reports 50.
                listener.onValueChanged(this, minValue + normalizedValue * (maxValue - minValue));
            }
        }
        // Consumes every event while enabled so move events keep arriving; lifting the finger
        // changes nothing.
        return true;
    }
}
