package com.elvaren.android.engine.ogles;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.base.helper.log.Logger;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The off-screen renderer. An EGL Pbuffer surface is created for the rendering.
 * <br /><br />
 *
 * The usage of the EglOffscreenRenderer:
 * <ul>
 * <li>Instantiate the EglOffscreenRenderer with a given width and height.</li>
 * <li>Call {@link #setRenderer(android.opengl.GLSurfaceView.Renderer)} to set the renderer.</li>
 * <li>Call {@link #drawFrame()} to draw a frame.</li>
 * <li>Call {@link #getBitmap()} to get the results as a {@link android.graphics.Bitmap}</li>
 * <li>Call {@link #release()} when the renderer will not be used.</li>
 * </ul>
 * All calls must be made on the thread that created the renderer.
 */
public class EglOffscreenRenderer {

    private int width, height;
    /**
     * The ownership checks compare thread names, not Thread objects.
     */
    private String threadName;

    /**
     * EGL Parameters
     */
    private EGLContext context;
    private EGLDisplay display;
    private EGLSurface surface;
    private EGLConfig config;
    private EGLConfig[] configs;

    /** EGL14 has no GL10 object; renderers get null. */
    private GL10 gl;
    private GLSurfaceView.Renderer renderer;

    private Bitmap bitmap;

    /**
     * Initializes an off-screen renderer with a Pbuffer surface of the given size.
     *
     * @param width The width of render target size.
     * @param height The height of render target size.
     */
    public EglOffscreenRenderer(int width, int height) {
        this.width = width;
        this.height = height;

        final int[] version = new int[2];
        // The Pbuffer is exactly width x height, which is the area readPixels copies.
        final int[] pbufferAttrs = {
                EGL14.EGL_WIDTH, this.width,
                EGL14.EGL_HEIGHT, this.height,
                EGL14.EGL_NONE
        };

        /**
         * Get an EGL instance
         */
        // EGL14 is static; GL calls go to the context current on this thread.

        /**
         * Get the EGL display
         */
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        /**
         * Initialize the EGL display connection
         */
        EGL14.eglInitialize(display, version, 0, version, 1);

        /**
         * Specify a configuration for the surface
         */
        config = chooseConfig();

        /**
         * Create an OpenGL ES 2.0 context
         */
        final int[] contextAttrs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // A client version of 2 matches the EGL_OPENGL_ES2_BIT config. EGL_NO_CONTEXT means no
        // objects are shared with other contexts.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttrs, 0);

        /**
         * Create a PBuffer surface
         */

        surface = EGL14.eglCreatePbufferSurface(display, config, pbufferAttrs, 0);

        /**
         * Attach EGL display context and surface
         */
        EGL14.eglMakeCurrent(display, surface, surface, context);


        // The name is recorded for the checks in setRenderer, drawFrame and getBitmap.
        threadName = Thread.currentThread().getName();
    }

    /**
     * Sets the renderer and initializes it with the surface size.
     *
     * @param renderer The renderer you want to use with this off-screen rendering.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;

        // The renderer is stored even on the wrong thread; only its setup callbacks are skipped.
        if (!Thread.currentThread().getName().equals(threadName)) {
            Logger.e("setRenderer: This thread does not own the OpenGL context.");
            return;
        }

        /**
         * Call the renderer one-time initialization method then feed it with the surface size
         */
        this.renderer.onSurfaceCreated(gl, null);
        this.renderer.onSurfaceChanged(gl, width, height);
    }

    /**
     * It instructs the renderer to render a single frame.
     *
     * @return True on success, or false otherwise (no renderer is set, wrong thread, etc.)
     */
    public boolean drawFrame() {

        boolean result = false;

        if (renderer == null) {
            Logger.e("getBitmap: Renderer was not set.");

        } else if (!Thread.currentThread().getName().equals(threadName)) {
            Logger.e("getBitmap: This thread does not own the OpenGL context.");


        } else {

            /**
             * Draw the frame two times
             */
            renderer.onDrawFrame(gl);
            // Every drawFrame calls onDrawFrame twice in a row, so the renderer has to cope with
            // back-to-back draws.
            renderer.onDrawFrame(gl);
            result = true;
        }

        return result;
    }
    /**
     * Extract the result from the render target as a {@link android.graphics.Bitmap}

     * @return The resulted bitmap, or null on error (renderer was not set, thread does not own the context, etc.)
     */
    public Bitmap getBitmap() {
        if (renderer == null) {
            Logger.e("getBitmap: Renderer was not set.");
            return null;
        } else if (!Thread.currentThread().getName().equals(threadName)) {
            Logger.e("getBitmap: This thread does not own the OpenGL context.");
            return null;

        }


        // Every call allocates a new bitmap and replaces the field. Bitmaps returned earlier are
        // not recycled here.
        readPixels();

        return bitmap;

    }

    /**
     * Stops (destroys) the off-screen renderer. You should call this method once your job is done with the renderer.
     */
    public void release() {
        // The context is unbound before destruction. After eglTerminate the display is gone, so
        // this instance cannot draw again.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }

    /**
     * Returns the first matching configuration
     */
    private EGLConfig chooseConfig() {
        final int[] attributes = new int[]{
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };

        int[] num_config = new int[1];
        configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, num_config, 0);

        // With no matching config this is null, and the context and surface calls fail.
        return configs[0];
    }

    /**
     * Reads the current rendered frame into {@link #bitmap}
     */
    @SuppressLint("NewApi")
    private void readPixels() {
        Paint mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        // swaps the red and blue channels
        ColorMatrix cm = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0});

        // On little-endian devices, RGBA bytes read into an int come out as 0xAABBGGRR. Swapping
        // red and blue yields the ARGB ints that Canvas expects.
        mPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        Logger.e("pixcel buffered start mHeight : " + height + " mWidth : " + width + " version3 : " +
                AppConfig.glVersion + " graphic : " + GlUtils.graphicInfo);
        // createBitmap is static, so calling it through the field works even while the field is
        // null.
        bitmap = bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas _canvas = new Canvas(bitmap);
        Logger.e("pixcel buffered created bitmap");

        // read the frame in 16 horizontal strips
        final int columns = 16;
        // Each strip is height/16 rows. For example, 1920x1080 gives 67 rows and a buffer of 1920
        // * 67 = 128,640 ints.
        int rows = Math.max(1, height / columns);
        final IntBuffer mPixels = IntBuffer.allocate(width * rows);

        for (int y = 0; y < height; y += rows) {
            ((Buffer) mPixels).clear();
            // glFinish makes sure all rendering has completed before the strip is read.
            GLES20.glFinish();

            final long time = System.currentTimeMillis();
            GLES20.glReadPixels(
                    0, y, width, rows,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE,
                    mPixels);

            // The row stride equals width, and hasAlpha is true. mPaint applies the red/blue swap
            // and filtering while the strip is drawn at canvas row y.
            _canvas.drawBitmap(mPixels.array(), 0, width, 0, y, width, rows, true, mPaint);
        }
        ((Buffer) mPixels).clear();
        Logger.e("pixcel buffered finish mHeight : " + height + " mWidth : " + width);
    }
}
