/*
 * Renders a Bitmap into an offscreen framebuffer texture, which later pipeline stages read through
 * getOutputTexture. Subclasses implement process() and call renderBitmap, which saves the current
 * framebuffer, viewport and 2D texture bindings. It then uploads the bitmap as a temporary
 * texture, sizes the framebuffer to the bitmap and draws it with a quad program. In finally it
 * deletes the temporary texture, releases the program and restores the saved bindings. release()
 * frees the framebuffer, and every call needs a current GL context.
 */
package com.elvaren.android.engine.ogles;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.engine.gl.GlUtils;

/**
 * Base class of OpenGL processing units
 */
public abstract class AbstractGlProcessor implements GlStage {
    /**
     * Lives as long as the processor; each renderBitmap reallocates it to the bitmap's size, and
     * its texture is this stage's output.
     */
    private final GlFramebuffer framebuffer = new GlFramebuffer();
    /**
     * Once set by cancel, later renders draw with a plain GlProgram instead of QuadDrawer.
     */
    private boolean released = false;

    public void cancel(){
        released = true;
    }

    protected final void renderBitmap(Bitmap src) {
        if(src == null){
            throw new IllegalArgumentException("Bitmap must not be  null");
        }

        if(src.isRecycled()){
            throw new IllegalStateException("Bitmap is recycled");
        }

        // The framebuffer, viewport and texture bindings are captured here so the finally block
        // can put them back.
        int[] values = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, values, 0);
        int prevFramebuffer = values[0];

        int[] prevViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, prevViewport, 0);
        int[] prevTextureValues = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, prevTextureValues, 0);
        int prevTexture2D = prevTextureValues[0];

        GlProgram prog = null;
        if(released){
            prog = new GlProgram();
        } else {
            prog = new QuadDrawer();
        }

        // A fresh zeroed array, so if the upload throws, finally deletes texture name 0, which GL
        // ignores.
        values = new int[1];
        try {

            int id = ImageNativeLibrary.glTexImage2D(src, -1);
            values[0] = id;

            // init framebuffer object & viewport
            framebuffer.allocate(src.getWidth(), src.getHeight());

            // init() runs before setSize and bind. For QuadDrawer it loads the quad vertices.
            prog.init();

            prog.setSize(framebuffer.getWidth(), framebuffer.getHeight());

            framebuffer.bind();

            GLES20.glViewport(0, 0, framebuffer.getWidth(), framebuffer.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Draws the uploaded texture into the bound framebuffer, which now holds the bitmap's
            // pixels.
            prog.draw(id, null);

        } catch (final RuntimeException e) {
            // A failed render drops the framebuffer, so getOutputTexture returns 0 rather than a
            // half-drawn texture.
            framebuffer.release();
            throw e;
        } finally {
            // unset
            GLES20.glDeleteTextures(values.length, values, 0);
            prog.release();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer);
            GLES20.glViewport(prevViewport[0], prevViewport[1], prevViewport[2], prevViewport[3]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevTexture2D);
        }
    }


    @Override
    public int getOutputTexture() {
        return framebuffer.getTexture();
    }

    @Override
    public void release() {
        framebuffer.release();
    }


    private static final class QuadDrawer extends GlProgram {
        /**
         * Five floats per vertex: x, y, z position, then u, v texture coordinate; corner (-1, 1)
         * takes (0, 0).
         */
        private static final float QUAD[] = new float[]{
                -1.0f,  1.0f, 0.0f,  0.0f, 0.0f, // tl
                1.0f,  1.0f, 0.0f,  1.0f, 0.0f, // tr
                -1.0f, -1.0f, 0.0f,  0.0f, 1.0f, // bl
                1.0f, -1.0f, 0.0f,  1.0f, 1.0f,// br
        };

        @Override
        public void init() {
            super.init();
            // Runs after the base init and loads QUAD into the buffer returned by getVertexBuffer.
            GlUtils.loadVertexData(getVertexBuffer(), QUAD);
        }

    }
}
