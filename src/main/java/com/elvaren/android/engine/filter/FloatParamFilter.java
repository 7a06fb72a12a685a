package com.elvaren.android.engine.filter;

/**
 * A pass on a registered fragment source whose numbers go to the uniforms fragVal1, fragVal2...
 * in order.
 */
public class FloatParamFilter extends GlProgram {
    protected final float[] values;
    protected boolean enabled = true;

    public FloatParamFilter(float... values) {
        this.values = values;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected String getFragmentSource() {
        return FlShader.source;
    }

    @Override
    protected void onDraw() {
        for (int i = 0; i < values.length; i++) {
            setFloat("fragVal" + (i + 1), values[i]);
        }
    }
}
