/*
 * Draws one frame through a 40x8 offscreen EGL renderer that drives a GLSurfaceView.Renderer, and
 * checks three things. A bitmap input processed inside onDrawFrame must leave a nonzero output
 * texture. onSurfaceChanged must be given the renderer's width. The bitmap read back must be 40x8.
 */
package com.elvaren.android.engine.ogles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.elvaren.android.engine.GlCapsShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCapsShadow.class)
public class EglOffscreenRendererTest {

    @Test(timeout = 10000)
    public void rendersABitmapOffscreen() {
        final BitmapInput input = new BitmapInput(Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888), false);
        // Width and height reported by onSurfaceChanged; an array so the anonymous renderer can
        // write to it.
        final int[] size = new int[2];
        EglOffscreenRenderer renderer = new EglOffscreenRenderer(40, 8);
        renderer.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                size[0] = width;
                size[1] = height;
            }

            public void onDrawFrame(GL10 gl) {
                input.process();
            }
        });
        // The asserts below read size and the texture right after this call, so onSurfaceChanged
        // and onDrawFrame must have run by the time drawFrame returns true.
        assertTrue(renderer.drawFrame());
        assertNotEquals(0, input.getOutputTexture());
        Bitmap bitmap = renderer.getBitmap();
        // The bitmap is fetched before release, and its size is only checked afterwards.
        renderer.release();

        assertEquals(40, size[0]);
        assertEquals(8, bitmap.getHeight());
        assertEquals(40, bitmap.getWidth());
    }
}
