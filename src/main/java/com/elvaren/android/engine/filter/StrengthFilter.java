package com.elvaren.android.engine.filter;

/**
 * A pass of one strength value on the registered ss2 source.
 */
public class StrengthFilter extends FloatParamFilter {

    public StrengthFilter(float strength) {
        super(strength);
    }

    @Override
    protected String getFragmentSource() {
        return ContextHolder.ss2Shader;
    }
}
