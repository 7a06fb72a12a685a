/*
 * Draws a single round-capped arc whose stroke is colored by a sweep gradient, and spins it by
 * changing the arc's start angle and length over time. The inner SpinnerAnimator runs two looping
 * ValueAnimators of equal length whose listeners write startAngle and sweepAngle into the
 * drawable. draw reads those fields together with arcBounds, which onBoundsChange rebuilds along
 * with the stroke width and shader. stop ends and discards the animator, so a later start builds a
 * new one.
 */
package com.elvaren.android.sticker.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class CircularSpinnerDrawable extends Drawable implements Animatable {

    private float strokeWidth = 7.5f;

    public CircularSpinnerDrawable(float stokeWidth) {
        strokeWidth = stokeWidth;
        ensureAnimator();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStartAngle(float startAngle) {
        // Canvas angles start at three o'clock and grow clockwise, so subtracting 90 puts an
        // animated value of 0 at twelve o'clock; for example, 90 becomes 0, the three o'clock
        // position.
        this.startAngle = startAngle - 90f;
        invalidateSelf();
    }

    /**
     * No invalidateSelf here. The sweep animator runs in step with the start animator, whose
     * update already triggers the redraw that picks up this value.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    /**
     * The gradient colors to be distributed along the stroke
     * with corresponding positional information
     */
    private int[] gradientColors = new int[] {
            0xFFB5A6DC,
            0xFFC59CE1, 0xFFC59CE1,
            0xFFF7A8A8, 0xFFF7A8A8,
            0xFF77CDC9, 0xFF77CDC9,
            0xFFB5A6DC};
    /**
     * Pairs entry by entry with gradientColors, eight each, rising from 0 to 1. A color repeated
     * at two neighbouring positions paints a flat band between them, such as from 0.465 to 0.9.
     */
    private float[] gradientPositions = new float[] {
            0.0f,
            0.05f, 0.2f,
            0.3f, 0.415f,
            0.465f, 0.9f,
            1.0f};

    /**
     * Animation property for the start of the partial arc
     */
    private float startAngle;

    /**
     * Animation property for the sweep angle
     */
    private float sweepAngle;

    private Paint paint;
    private SpinnerAnimator animator = null;

    private RectF arcBounds = new RectF();

    @Override
    public void draw(Canvas canvas) {

        try {
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }catch (Exception exception){}
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Example: 100 by 100 bounds with strokeWidth 5 give inset 12.5 and inset_new 12.5 - 7.5 *
        // 0.075 * 5 = 9.6875. That value becomes both the stroke width and the margin on every
        // side, so the arc gets an 80.625 square. The clamp below keeps it no thinner than the
        // constructor's width.
        float inset = Math.min(bounds.width(), bounds.height()) * .125f;
        float inset_new = inset - (inset - strokeWidth)*.075f*strokeWidth;

        if (inset_new < strokeWidth) inset_new = strokeWidth;
        paint.setStrokeWidth(inset_new);

        // Adjust the arc bounding rectangle
        arcBounds.left = bounds.left + inset_new;
        arcBounds.top = bounds.top + inset_new;
        arcBounds.right = bounds.right - inset_new;
        arcBounds.bottom = bounds.bottom - inset_new;

        // Build a gradient for the arc with center as reference
        SweepGradient arcGradient = new SweepGradient(
                inset_new + (arcBounds.width() < 1f? 1f : arcBounds.width()) / 2f,
                inset_new + (arcBounds.height() < 1f? 1f : arcBounds.height()) / 2f,
                gradientColors,
                gradientPositions
        );
        // The gradient center is inset_new plus half the arc size, measured from the canvas
        // origin. In the 100 by 100 example that is 9.6875 + 40.3125 = 50 on each axis. Sizes
        // under 1 count as 1.
        paint.setShader(arcGradient);
    }

    private void ensureAnimator() {
        if (animator == null) {
            animator = new SpinnerAnimator(this);
        }
    }

    @Override
    public void start() {
        ensureAnimator();
        animator.startAnimations();
    }

    @Override
    public void stop() {
        // Ending and then dropping the animator makes isRunning report false, and lets the next
        // start build fresh animators, since stopAnimations nulls its own.
        if (animator != null) {
            animator.stopAnimations();
        }
        animator = null;
    }

    @Override
    public boolean isRunning() {
        return (animator != null)? animator.isAnimating() : false;
    }

    private class SpinnerAnimator {

        private ValueAnimator startAnimator;
        private ValueAnimator sweepAnimator;
        private CircularSpinnerDrawable drawable;

        private ValueAnimator.AnimatorUpdateListener startAngleListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                try {
                    float startAngle = (Float) va.getAnimatedValue();
                    drawable.setStartAngle(startAngle);
                } catch (Exception e){
                    endAnimatorSafely(startAnimator);
                }
            }
        };

        private ValueAnimator.AnimatorUpdateListener sweepAngleListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                try {
                    float sweepAngle = (Float) va.getAnimatedValue();
                    drawable.setSweepAngle(sweepAngle);
                }catch (Exception e){
                    endAnimatorSafely(sweepAnimator);
                }
            }
        };

        public SpinnerAnimator(CircularSpinnerDrawable drawable) {
            this.drawable = drawable;

            // ValueAnimator spaces these 13 keyframes evenly, so each of the 12 segments takes
            // about 104 ms of the 1250 ms cycle. The angle falls from 360 to 0, fastest in the
            // middle, so the arc turns counter-clockwise.
            startAnimator = ValueAnimator.ofFloat(
                    360f,
                    350f, 340f, 320f, 290f, 230f,
                    170f, 110f, 40f, 30f, 20f,
                    10f,0f);

            // The sweep holds at 20, peaks at 160 on the ninth keyframe and returns to 20. Because
            // the duration is shared, the arc is longest while the start angle moves fastest.
            sweepAnimator = ValueAnimator.ofFloat(
                    20f,
                    20f, 20f, 20f, 40f, 70f,
                    90f, 140f, 160f, 60f, 40f,
                    20f,20f);
            startAnimator.addUpdateListener(startAngleListener);
            startAnimator.setDuration(1250);
            startAnimator.setInterpolator(new LinearInterpolator());
            startAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // RESTART jumps back to the first keyframe, but 360 and 0 are the same direction and
            // both sweeps begin and end at 20, so the loop shows no jump.
            startAnimator.setRepeatMode(ValueAnimator.RESTART);
            startAnimator.setStartDelay(0);

            sweepAnimator.addUpdateListener(sweepAngleListener);
            sweepAnimator.setDuration(1250);
            sweepAnimator.setInterpolator(new LinearInterpolator());
            sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            sweepAnimator.setStartDelay(0);
        }

        public boolean isAnimating() {
            return (startAnimator != null)? startAnimator.isRunning() : false;
        }

        private void startAnimatorSafely(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }

        private void endAnimatorSafely(ValueAnimator animator) {
            if (animator != null) {
                animator.end();
            }
        }

        public void startAnimations() {
            startAnimatorSafely(startAnimator);
            startAnimatorSafely(sweepAnimator);
        }

        public void stopAnimations() {
            endAnimatorSafely(startAnimator);
            endAnimatorSafely(sweepAnimator);
            startAnimator = null;
            sweepAnimator = null;
            drawable = null;
        }
    }
}
