package com.elvaren.android.engine;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The device's GL limits, which Robolectric's GLES20 leaves at 0: textures and renderbuffers up
 * to 4096 pixels.
 */
@Implements(GLES20.class)
public class GlCapsShadow extends ShadowGLES20 {
    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE || pname == GLES20.GL_MAX_RENDERBUFFER_SIZE) {
            params[offset] = 4096;
        }
    }
}
