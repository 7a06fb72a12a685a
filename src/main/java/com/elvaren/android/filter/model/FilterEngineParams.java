/*
 * Holds four engine filters (base, curve, tone and vignette), builds and enables three of them in
 * the constructor, and passes setter values on to them. Each setter stores its value in a field
 * and forwards it only while the target filter still exists, so calls after release() only update
 * fields. release() releases each filter once and nulls it, after which the getters return null.
 * Vignette start and end are both derived from intensity, so they always change together.
 */
package com.elvaren.android.filter.model;

import android.graphics.PointF;

import com.elvaren.android.engine.filter.BaseFilter;
import com.elvaren.android.engine.filter.CurveFilter;
import com.elvaren.android.engine.filter.ToneFilter;
import com.elvaren.android.engine.filter.VignetteFilter;

public class FilterEngineParams {
    private BaseFilter baseFilter = new BaseFilter();
    private CurveFilter curveFilter;
    private ToneFilter toneFilter;
    private VignetteFilter vignetteFilter;

    private boolean sharpen;
    private float blur;

    private boolean reversed;
    private float intensity;
    private PointF center;
    private float radius;
    private float feather;

    public FilterEngineParams()
    {
        // At this point sharpen is false and blur is 0, the field defaults, so the base filter
        // starts with no sharpening or blur.
        baseFilter.setSharpen(sharpen);
        baseFilter.setBlur(blur);
        baseFilter.setEnabled(true);

        curveFilter = new CurveFilter(0.003f, 0, 2.135f);
        curveFilter.setEnabled(true);

        toneFilter = new ToneFilter(0, 0.004f, 2.135f);
        toneFilter.setEnabled(true);


        vignetteFilter = new VignetteFilter();
        // reversed and intensity still hold their defaults, false and 0, so the vignette starts
        // unreversed with start and end both 0; center, radius and feather stay unset until
        // setVignette.
        vignetteFilter.setReversed(reversed);
        // Vignette start and end are derived from the intensity.
        vignetteFilter.setVignetteStart((float) ((intensity * 5) / 100f) * 0.25f);
        vignetteFilter.setVignetteEnd(((intensity * 5) / 100f) * 0.5f);
    }

    public void release() {
        // Each filter is nulled after its release, so a second call to release() does nothing.
        if (baseFilter != null) {
            baseFilter.release();
            baseFilter = null;
        }
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
        if (toneFilter != null) {
            toneFilter.release();
            toneFilter = null;
        }
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        if (vignetteFilter != null) {
            vignetteFilter.setReversed(this.reversed);
        }
    }

    /**
     * Start is intensity × 0.05 × 0.25 and end is intensity × 0.05 × 0.5, so end is always twice
     * start; for example, intensity 100 gives start 1.25 and end 2.5.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        if (vignetteFilter != null) {
            vignetteFilter.setVignetteStart((float) ((this.intensity * 5) / 100f) * 0.25f);
            vignetteFilter.setVignetteEnd(((this.intensity * 5) / 100f) * 0.5f);
        }
    }

    /**
     * The PointF is kept as passed, not copied, so the caller's later changes to it are visible
     * through this field.
     */
    public void setVignette(PointF center, float radius, float feather) {
        this.center = center;
        this.radius = radius;
        this.feather = feather;
        if (vignetteFilter != null) {
            vignetteFilter.setCenter(this.center);
            vignetteFilter.setRadius(this.radius);
            vignetteFilter.setFeather(this.feather);
        }
    }

    public void setSharpen(boolean sharpen) {
        this.sharpen = sharpen;
        if (baseFilter != null) {
            baseFilter.setSharpen(sharpen);
        }
    }

    public void setBlur(float blur) {
        this.blur = blur;
        if (baseFilter != null) {
            baseFilter.setBlur(blur);
        }
    }

    public BaseFilter getBaseFilter() { return baseFilter; }
    public CurveFilter getCurveFilter() {
        return curveFilter;
    }
    public ToneFilter getToneFilter() {
        return toneFilter;
    }
    public VignetteFilter getVignetteFilter() {
        return vignetteFilter;
    }
}
