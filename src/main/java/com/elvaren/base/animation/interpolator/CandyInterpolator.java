package com.elvaren.base.animation.interpolator;

import android.view.animation.Interpolator;

/** A spring: overshoots the end value, swings back and settles on it. */
public class CandyInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        if (t <= 0 || t >= 1) {
            return t <= 0 ? 0 : 1;
        }
        return (float) (Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * (2 * Math.PI / 3)) + 1);
    }
}
