/*
 * Uploads the overlay bitmap as a texture at init and draws it across the whole target with the
 * default shader; texture stays -1 until init and after release.
 */
package com.elvaren.android.engine.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.filter.GlProgram;

/**
 * An overlay image blended over the finished frame, on the GL thread, after the frame's own
 * passes.
 */
public class EffectFilter extends GlProgram {
    private final Bitmap overlay;
    private int texture = -1;

    public EffectFilter(Bitmap overlay) {
        this.overlay = overlay;
    }

    @Override
    public void init() {
        super.init();
        texture = ImageNativeLibrary.glTexImage2D(overlay, -1);
    }

    public boolean isInitialized() {
        return texture != -1;
    }

    public void draw() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colours are added unscaled and the frame is kept by one minus the overlay alpha,
        // which suits premultiplied colours; blending is switched off afterwards so later draws
        // are opaque.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        draw(texture, FULL_QUAD, BITMAP_COORDS);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void release() {
        super.release();
        if (texture != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = -1;
        }
    }
}
