/*
 * Owns a set of same-size RGBA textures, each paired with a framebuffer object that renders into
 * it, so draws can target any of them offscreen. allocate releases any previous set, creates num
 * pairs at w×h and attaches each texture as the color target of its framebuffer. destroy deletes
 * both arrays and waits for the GPU. The two arrays are either both set to the same length or both
 * null, and the getters rely on this to report -1 or 0 when nothing is allocated.
 */
package com.elvaren.android.engine.video.ogles.core;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

public class MultiFramebuffer {
    private static final String TAG = MultiFramebuffer.class.getSimpleName();
    private int[] framebuffers = null;
    private int[] textures = null;
    private int width, height;

    /**
     * Binds pair num and re-attaches its texture. An incomplete framebuffer is only logged; the
     * bindings stay in place and nothing is thrown. num must be below getCount.
     */
    public void attachTexture(int num) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[num]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[num]);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[num], 0);

        int fbRet = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (fbRet != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            int glError = GLES20.glGetError();
            String str = GLU.gluErrorString(glError);

            Log.e(TAG, "FBO != GL_FRAMEBUFFER_COMPLETE: num:" + num +
                    " fbo/tex:" + framebuffers[num] + "/" + textures[num] +
                    " fbRet:" + fbRet + " glError:" + glError + " " + str);
        }
    }

    /**
     * When nearestFilter is true, both the min and mag filters use GL_NEAREST; otherwise they use
     * GL_LINEAR. The size is stored before anything is created. On return, the last pair's
     * framebuffer and texture are still bound, so call unbind before drawing to the default
     * framebuffer.
     */
    public void allocate(int w, int h, boolean nearestFilter, int num) {
        this.width = w;
        this.height = h;

        int glFilter;
        if (nearestFilter) {
            glFilter = GLES20.GL_NEAREST;
        } else {
            glFilter = GLES20.GL_LINEAR;
        }

        // Frees the previous set first, so calling allocate again for a new size does not leak GL
        // objects.
        destroy();
        textures = new int[num];
        framebuffers = new int[num];

        GLES20.glGenTextures(num, textures, 0);
        GLES20.glGenFramebuffers(num, framebuffers, 0);

        for (int i = 0; i < num; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);

            // Passing null data reserves storage without uploading pixels, so the contents are
            // undefined until something is drawn into them.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            );

            // Set filtering
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MAG_FILTER, glFilter
            );
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_MIN_FILTER, glFilter
            );

            // Set wrapping mode
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                   GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE
            );

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
    }

    public void destroy() {

        // The null checks mean a second destroy in a row only runs glFinish.
        if (textures != null) {
            Log.d(TAG, "destroyFramebuffer:glDeleteTextures:length:" + textures.length);
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
        if (framebuffers != null) {
            Log.d(TAG, "destroyFramebuffer:glDeleteFramebuffers:length:" + framebuffers.length);
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            framebuffers = null;
        }


       //glFinish 는 글자그대로 수행예약한 명령들이 GPU에서 수행을 끝낼때까지 기다리는 명령이다. 따라서 glFlush 보다 duration 이 항상 길다.
        GLES20.glFinish();
    }

    /**
     * Returns a texture only when exactly one pair exists. For example, after allocate with num 3
     * this returns -1, and getTextureIdAt must be used instead.
     */
    public int getTextureId() {
        if (textures != null & framebuffers != null && textures.length == 1) {
            return textures[0];
        }
        return -1;
    }

    public void unbind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Throws on the first pending error after logging it, so at most one error is reported per
     * call; when no error is pending it returns silently.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = GLU.gluErrorString(error);
            Log.e(TAG, op + ": glError " + error + " str:" + msg);

            throw new RuntimeException(op + ": glError " + error + " str:" + msg);
        }
    }

    /**
     * Returns -1 when nothing is allocated or when num is not below the count.
     */
    public int getFramebufferId(int num) {
        if (framebuffers != null && num < framebuffers.length) {
            return framebuffers[num];
        }
        return -1;
    }

    public int getTextureIdAt(int num) {
        if (textures != null && num < textures.length) {
            return textures[num];
        }
        return -1;
    }

    public int getCount() {
        if (textures == null) {
            return 0;
        }
        return textures.length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // With more than one pair, the tex part shows -1, because getTextureId requires exactly
        // one pair.
        return "tex:" + getTextureId() + " fbo:" + getFramebufferId(0);
    }

    /**
     * This is true even after allocate with num 0, in which case getCount returns 0.
     */
    public boolean isAllocated() {
        return framebuffers != null && textures != null;
    }
}
