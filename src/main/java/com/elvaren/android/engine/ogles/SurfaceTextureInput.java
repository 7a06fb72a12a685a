/*
 * Wraps a SurfaceTexture built on a given texture name so that a camera controller can stream
 * preview frames into it. Each frame arrival notifies the registered listener with this target,
 * and setTransform copies the latest texture transform for drawing.
 */
package com.elvaren.android.engine.ogles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.view.RenderTarget;

/**
 * A simple wrapper for <code>SurfaceTexture</code> preview texture
 */
public final class SurfaceTextureInput implements SurfaceTexture.OnFrameAvailableListener, RenderTarget {

    private SurfaceTexture surfaceTexture;
    private RenderTarget.RenderTargetListener listener;

    public SurfaceTextureInput(final int texName) {
        surfaceTexture = new SurfaceTexture(texName);
        // Registers itself so that onFrameAvailable fires for each new frame.
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void setSize(final int width, final int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    @Override
    public void setListener(final RenderTarget.RenderTargetListener l) {
        listener = l;
    }

    @Override
    public int getTextureId() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void setFilter(final CameraController drawer) {
        // Hands the SurfaceTexture to the controller so its preview frames land in this texture.
        drawer.setPreviewTexture2(surfaceTexture);
    }

    @Override
    public void release() {
        try {
            surfaceTexture.updateTexImage();
        } catch (final RuntimeException e) {
            // failures to update the texture image are ignored
        }
    }

    @Override
    public void setTransform(final float[] transform) {
        // The caller must pass a 16-float array, which receives the current frame's texture
        // transform.
        surfaceTexture.getTransformMatrix(transform);
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // Frames that arrive before setListener go unreported.
        if (listener != null) listener.onReady(this);
    }
}
