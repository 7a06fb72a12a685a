package com.elvaren.android.engine.ogles;

/**
 * A unit of effect pipeline.
 * All methods are required to be called in GL thread.
 */
public interface GlStage {

    void process();
    void release();
    /**
     * Name of the texture holding this stage's output, for use by later stages.
     */
    int getOutputTexture();
}
