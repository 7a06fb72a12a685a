package com.elvaren.android.engine.filter;

/**
 * Tone adjustment pass of three values. No source of its own is registered, so it builds
 * no program.
 */
public class ToneFilter extends FloatParamFilter {

    public ToneFilter(float value1, float value2, float value3) {
        super(value1, value2, value3);
    }

    @Override
    protected String getFragmentSource() {
        return null;
    }
}
