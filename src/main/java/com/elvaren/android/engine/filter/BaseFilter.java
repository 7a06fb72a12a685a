package com.elvaren.android.engine.filter;

/**
 * Blur and sharpen pass on the registered bb_ss sources: fragVal1 the blur, fragVal2 1 to
 * sharpen.
 */
public class BaseFilter extends FloatParamFilter {

    public BaseFilter() {
        super(0f, 0f);
    }

    public void setBlur(float blur) {
        values[0] = blur;
    }

    public void setSharpen(boolean sharpen) {
        values[1] = sharpen ? 1f : 0f;
    }

    @Override
    protected String getVertexSource() {
        return BbSsShader.vertexSource;
    }

    @Override
    protected String getFragmentSource() {
        return BbSsShader.fragmentSource;
    }
}
