/*
 * Lightweight view over an existing texture and framebuffer pair whose ids come from the caller;
 * it neither creates nor deletes GL objects. attach binds the framebuffer, attaches the texture as
 * its color target and logs an incomplete result. detach restores the default framebuffer and
 * texture bindings.
 */
package com.elvaren.android.engine.video.ogles.core;

import android.opengl.GLES20;
import android.util.Log;

public class SubFramebuffer {
    private static final String TAG = SubFramebuffer.class.getSimpleName();
    private int framebufferId;
    private int textureId;
    private int width, height;

    public SubFramebuffer(int textureId, int framebufferId, int width, int height) {
        this.framebufferId = framebufferId;
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    public void attach() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        int fbRet = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Failure is only logged; the framebuffer stays bound and the caller gets no signal.
        if (fbRet != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            int glError = GLES20.glGetError();
            Log.e(TAG, "FBO Fail:fbo:" + framebufferId + " fbRet:" + fbRet + " glError:" + glError);
        }
    }

    public void detach() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    @Override
    public String toString() {
        return "SubFrameBuffer tex:" + getTextureId() + " fbo:" + getFramebufferId();
    }
}
