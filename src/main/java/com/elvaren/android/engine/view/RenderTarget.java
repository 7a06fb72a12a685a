/*
 * Declares a texture target that can be sized, given a transform matrix and a camera controller as
 * filter, and that calls a listener with itself once ready.
 */
package com.elvaren.android.engine.view;

import com.elvaren.android.engine.camera.CameraController;

public interface RenderTarget {
    void setSize(int width, int height);
    int getTextureId();
    void setListener(RenderTargetListener listener);
    void setTransform(float[] transformMatrix);
    void setFilter(CameraController controller);
    void release();

    interface RenderTargetListener {
        void onReady(RenderTarget target);
    }
}
