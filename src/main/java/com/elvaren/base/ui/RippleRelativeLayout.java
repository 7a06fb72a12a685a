/*
 * Records the touch-down point, and when a pressed touch is released, animates a circle from there
 * out to the farthest corner, drawn over the children in the configured color and alpha.
 * performClick then also calls the RippleClickListener, if one is set, with this layout.
 */
package com.elvaren.base.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elvaren.base.R;
import com.elvaren.base.tint.TintManager;

/**
 * A RelativeLayout that draws a ripple from the touch point and reports taps to its
 * RippleClickListener with itself as the view. Attributes: mrl_rippleColor, mrl_rippleAlpha
 * (0 to 1) and mrl_rippleDuration (ms).
 */
public class RippleRelativeLayout extends RelativeLayout implements TintManager.Tintable {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleColor = 0xffffffff;
    private float rippleAlpha = 0.2f;
    private int rippleDuration = 350;
    private float rippleX, rippleY, rippleRadius;
    private RippleClickListener rippleClickListener;

    public RippleRelativeLayout(Context context) {
        this(context, null);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag that a ViewGroup sets by default, so the layout takes part
        // in drawing.
        setWillNotDraw(false);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleRelativeLayout);
            rippleColor = a.getColor(R.styleable.RippleRelativeLayout_mrl_rippleColor, rippleColor);
            rippleAlpha = a.getFloat(R.styleable.RippleRelativeLayout_mrl_rippleAlpha, rippleAlpha);
            rippleDuration = a.getInt(R.styleable.RippleRelativeLayout_mrl_rippleDuration, rippleDuration);
            a.recycle();
        }
        // Runs even without attributes so the paint's alpha is set from the defaults.
        setRippleColor(rippleColor);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleClickListener = listener;
        // Makes the layout clickable so taps reach performClick.
        setClickable(true);
    }

    @Override
    public void setRippleColor(int color) {
        rippleColor = color;
        ripplePaint.setColor(color);
        // Must follow setColor, which replaces the paint's alpha. The result scales the color's
        // own alpha by rippleAlpha clamped to 0..1, so white with 0.2 gives 51 and a color of
        // alpha 128 gives 25.
        ripplePaint.setAlpha((int) (Math.min(Math.max(rippleAlpha, 0), 1) * 255 * (color >>> 24) / 255));
        invalidate();
    }

    public int getRippleColor() {
        return rippleColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
            rippleX = event.getX();
            rippleY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isPressed()) {
            startRipple();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (rippleClickListener != null) {
            rippleClickListener.onClickRipple(this);
            // Reports the tap as handled whenever a ripple listener is set, whatever super
            // returned.
            return true;
        }
        return handled;
    }

    private void startRipple() {
        // Reaches the farthest corner: touching a 200 by 100 layout at (50, 20) gives hypot(150,
        // 80) = 170.
        float radius = (float) Math.hypot(Math.max(rippleX, getWidth() - rippleX), Math.max(rippleY, getHeight() - rippleY));
        ValueAnimator animator = ValueAnimator.ofFloat(0, radius);
        animator.setDuration(rippleDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On the last frame the radius drops to 0 so the circle disappears.
                rippleRadius = animation.getAnimatedFraction() < 1 ? (Float) animation.getAnimatedValue() : 0;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
