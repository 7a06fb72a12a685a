/*
 * Callback contract that receives one GlWork unit to handle.
 */
package com.elvaren.android.engine.video.ogles.core;

public interface FrameHandler {
    void handle(GlWork glWork);
}
