/*
 * Wraps a GL framebuffer object with an RGBA color texture as an offscreen render target, whose
 * texture can be sampled or read back as a Bitmap. allocate checks the size limits, frees earlier
 * objects, creates and attaches the texture, checks completeness and restores the bindings it
 * found. release deletes the objects and zeroes their names. The read methods run glReadPixels and
 * hand the pixels to GlUtils for Bitmap conversion. A current GL context is needed throughout.
 */
package com.elvaren.android.engine.ogles;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.base.helper.log.Logger;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Encapsulates an OpenGL ES Framebuffer Texture
 */
public class GlFramebuffer {

    @SuppressWarnings("unused")
    private int state = -1;

    /**
     * Dimensions of the framebuffer
     */
    private int width, height;

    /**
     * Names of the generated OpenGL objects
     */
    private int framebuffer, renderbuffer, texture;

    public int getWidth(){
        return width;
    }

    public int getHeight(){
        return height;
    }

    public int getFramebuffer() {
        return framebuffer;
    }

    /**
     * Returns 0 before allocate and after release, which is also what isReleased tests.
     */
    public int getTexture() {
        return texture;
    }

    /**
     * Allocates the OpenGL resources for <code>GlFramebuffer</code>.
     * An OpenGL context is required to call this method.
     *
     * @param width framebuffer width.
     * @param height framebuffer height.
     * @throws IllegalArgumentException if size specified exceeds OpenGL Limits
     * @throws RuntimeException if <code>GlFramebuffer</code> setup fails
     */
    public void allocate(final int width, final int height) {
        final int[] values = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0);
        // Limits are checked before anything is freed, so an oversized request leaves the current
        // objects intact; with a limit of 4096, 4096x4096 passes but 5000x3000 throws.
        if (values[0] < width || values[0] < height) {
            throw new IllegalArgumentException("GL_MAX_TEXTURE_SIZE " + values[0]);
        }

        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, values, 0);
        if (values[0] < width || values[0] < height) {
            throw new IllegalArgumentException("GL_MAX_RENDERBUFFER_SIZE " + values[0]);
        }


        // Bindings are saved so that on success the caller's framebuffer and texture are rebound
        // afterwards.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, values, 0);
        int prevFramebuffer = values[0];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, values, 0);
        int prevTexture2D = values[0];

        // free previously allocated objects
        release();

        try {
            // Size is recorded before the objects are created; the read methods use it for their
            // pixel counts.
            this.width = width;
            this.height = height;

            GLES20.glGenFramebuffers(values.length, values, 0);
            framebuffer = values[0];

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

            // create texture to render to
            GLES20.glGenTextures(values.length, values, 0);
            texture = values[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GlUtils.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            // Null data allocates uninitialised storage of width x height RGBA bytes for the
            // render target.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);

            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete status throws, and the catch below deletes whatever was created so
            // far.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Failed to initialize framebuffer object " + status);
            }

        } catch (final RuntimeException e) {
            release(); // clean up partially created objects
            throw e;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevTexture2D);
    }

    /**
     * Releases OpenGL resources
     * An OpenGL context is required to call this method.
     */
    public void release() {
        // GL ignores deleting name 0, so calling release before allocate or twice in a row does
        // nothing extra.
        final int[] values = new int[1];
        values[0] = texture;
        GLES20.glDeleteTextures(values.length, values, 0);
        texture = 0;
        values[0] = renderbuffer;
        GLES20.glDeleteRenderbuffers(values.length, values, 0);
        renderbuffer = 0;
        values[0] = framebuffer;
        GLES20.glDeleteFramebuffers(values.length, values, 0);
        framebuffer = 0;

    }

    /**
     * Is this framebuffer released?
     */
    public boolean isReleased(){
        return texture <= 0;
    }

    /**
     * Binds the generated framebuffer
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    }

    /**
     * Returns the framebuffer contents as Bitmap
     * Only supports Bitmap.Config.ARGB_8888
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Bitmap readBitmap(int rotation, boolean ri, boolean mirror) {
        // One int per RGBA pixel; 1920x1080 gives 2,073,600 ints, about 8.3 MB.
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        IntBuffer buf = IntBuffer.wrap(pixels);
        ((Buffer) buf).position(0);
        bind();
        Logger.d("still", "get buffered.sub. origin ");
        long time = System.currentTimeMillis();
        // glReadPixels returns rows starting from the bottom-left, and GlUtils.createBitmap then
        // applies rotation, ri and mirror to the raw pixels.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        long finishtime = System.currentTimeMillis();
        Logger.e("pixcel buffered mHeight55 : " + (0 + (finishtime - time)));
        // Leaves the default framebuffer 0 bound, not the one bound before the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return GlUtils.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888, rotation, ri, mirror);
    }

    /**
     * Returns the framebuffer contents as Bitmap
     * Only supports Bitmap.Config.ARGB_8888
     */
    public Bitmap readBitmapPreBound(int rotation, boolean ri, boolean mirror) {
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        IntBuffer buf = IntBuffer.wrap(pixels);
        ((Buffer) buf).position(0);
        // With mirror set, pixels come from whatever framebuffer the caller has bound, and that
        // binding is left unchanged.
        if (!mirror) {
            bind();
        }
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        if (!mirror) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        return GlUtils.createBitmapFromBuffer(pixels, width, height, Bitmap.Config.ARGB_8888, rotation, ri);
    }

}
