package com.elvaren.android.engine.filter;

/**
 * Edge pass on the registered ss8 source (black lines).
 */
public class SobelBlackFilter extends SobelFilter {

    @Override
    protected String getFragmentSource() {
        return Ss8Shader.source;
    }
}
