package com.elvaren.android.engine.filter;

import android.graphics.PointF;

/**
 * Adjustable vignette: fragVal1..7 are start, end, centre x and y, radius, feather and 1 when
 * reversed. No source of its own is registered, so it builds no program.
 */
public class VignetteFilter extends FloatParamFilter {

    public VignetteFilter() {
        super(0f, 0f, 0.5f, 0.5f, 0f, 0f, 0f);
    }

    public void setVignetteStart(float start) {
        values[0] = start;
    }

    public void setVignetteEnd(float end) {
        values[1] = end;
    }

    public void setCenter(PointF center) {
        values[2] = center.x;
        values[3] = center.y;
    }

    public void setRadius(float radius) {
        values[4] = radius;
    }

    public void setFeather(float feather) {
        values[5] = feather;
    }

    public void setReversed(boolean reversed) {
        values[6] = reversed ? 1f : 0f;
    }

    @Override
    protected String getFragmentSource() {
        return null;
    }
}
