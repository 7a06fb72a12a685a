package com.elvaren.android.engine.filter;

/**
 * Edge pass on the registered ss7 source (white lines), sampling one texel around each pixel.
 */
public class SobelFilter extends GlProgram {

    @Override
    protected String getFragmentSource() {
        return Ss7Shader.source;
    }

    @Override
    protected void onDraw() {
        setFloat("texelWidth", 1f / width);
        setFloat("texelHeight", 1f / height);
    }
}
