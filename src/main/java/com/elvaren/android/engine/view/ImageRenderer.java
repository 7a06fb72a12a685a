/*
 * Displays a bitmap on a GLSurfaceView in two passes: the bitmap texture is drawn into an
 * offscreen framebuffer the size of the surface, and the current filter then draws that
 * framebuffer's texture to the screen. The surface callbacks run on the GL thread, and image
 * uploads and texture deletion are posted there through the texture view. updateGeometry turns the
 * image size, surface size, rotation, flips and scale mode into the vertex and texture coordinates
 * that both passes read. Progress is reported to optional handlers by message codes.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.ogles.GlFramebuffer;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer implements GLSurfaceView.Renderer {
    protected GlProgram program;
    protected Filter filter;

    /**
     * Screen-pass quad: full-screen in CENTER_CROP mode, shrunk to the fitted image size
     * otherwise.
     */
    protected final FloatBuffer vertexBuffer;
    /**
     * Offscreen-pass texture coordinates, written by updateGeometry from rotation, flips and crop.
     */
    protected final FloatBuffer texCoordBuffer;
    /**
     * Set while a filter still needs init and size on the GL thread; onDrawFrame clears it after
     * doing both.
     */
    protected boolean pendingSetup;

    protected final FloatBuffer defaultVertexBuffer;
    protected final FloatBuffer defaultTexCoordBuffer;
    protected final FloatBuffer rotatedTexCoordBuffer;

    private final float[] vertexCoords = new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Offscreen framebuffer sized to the surface; it is null until onSurfaceCreated, and
     * onDrawFrame checks for that.
     */
    protected GlFramebuffer glState;
    protected int surfaceWidth;
    protected int surfaceHeight;

    /**
     * Fitted on-screen size of the image, computed by updateGeometry.
     */
    protected int viewWidth;
    protected int viewHeight;

    protected int imageWidth;
    protected int imageHeight;

    protected int textureId = -1;

    /**
     * True only once a texture is uploaded and its geometry computed; it gates both draw passes.
     */
    protected boolean ready;

    private ImageRotation imageRotation = ImageRotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private GLTextureBase.ScaleType scaleMode = GLTextureBase.ScaleType.CENTER_INSIDE;

    private int reserved = GLSurfaceView.RENDERMODE_WHEN_DIRTY;

    private GLTextureBase glTexture;

    protected WeakHandler handler;

    /**
     * Allocates direct, native-order float buffers that GL can read. texCoordBuffer stays empty
     * until updateGeometry fills it, while the default buffers hold a full-screen quad and fixed
     * texture coordinates for rotation 180 with a horizontal flip.
     */
    public ImageRenderer(Filter filter, GLTextureBase glTexture) {
        this.glTexture = glTexture;
        this.filter = filter;

        this.vertexBuffer = ByteBuffer
                .allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);

        this.texCoordBuffer = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        this.defaultVertexBuffer = ByteBuffer
                .allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultVertexBuffer.clear();
        defaultVertexBuffer.put(vertexCoords).position(0);

        this.defaultTexCoordBuffer = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultTexCoordBuffer.clear();
        defaultTexCoordBuffer.put(TextureCoords.getCoords(ImageRotation.fromAngle(180), true, false)).position(0);

        this.rotatedTexCoordBuffer = ByteBuffer
                .allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        rotatedTexCoordBuffer.clear();
        rotatedTexCoordBuffer.put(TextureCoords.getCoords(ImageRotation.fromAngle(180), true, false)).position(0);
    }

    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView$Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        GlUtils.detectGpuLevel();

        Logger.e("onSurfaceCreated " + hasImage() + " gpu level : " + GlUtils.gpuLevel);

        // Framebuffer and program are created here because they need this surface's GL context; a
        // filter that is already set is only flagged, so its init runs later in onDrawFrame.
        glState = new GlFramebuffer();
        program = new GlProgram();
        program.init();

        GLES20.glClearColor(0,0,0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        if (filter != null) {
            pendingSetup = true;
        }

        if (AppConfig.gpuCheckMode == 0) {
            GlUtils.initGpuStatus();
        }

        if (handler != null) {
            // Message codes 5858 and 5859 tell the handler that the surface was created or
            // resized.
            handler.sendEmptyMessage(5858);
        }
    }

    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView$Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.e("onSurfaceChanged "+hasImage()+" surface size : "+width+" x "+height);
        // The offscreen framebuffer and the filter both take the full surface size. The surface
        // size is stored before updateGeometry, which skips its work while any size is zero.
        glState.allocate(width, height);
        if (filter != null) {
            filter.setSize(width, height);
        }
        surfaceWidth = width;
        surfaceHeight = height;
        updateGeometry();

        if (handler != null) {
            handler.sendEmptyMessage(5859);
        }
    }

    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView$Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
     */
    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        // Frames requested before onSurfaceCreated have no framebuffer and draw nothing.
        if (glState == null) {
            return;
        }

        GLES20.glViewport(0, 0, glState.getWidth(), glState.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The colour set after glClear only applies to later clears, so the first frame clears to
        // the black set in onSurfaceCreated and later clears use light grey.
        GLES20.glClearColor(0.9725f, 0.9725f, 0.9725f, 1);

        if (ready) {
            // Filter init is deferred to here so it runs on the GL thread with a live context,
            // whichever thread called setFilter; the filter then gets the framebuffer size.
            if (pendingSetup) {
                if (filter != null) {
                    filter.init();
                    filter.setSize(glState.getWidth(), glState.getHeight());
                }
                pendingSetup = false;
            }

            glState.bind();
            // set the viewport to match the size of the texture that we're going to render into
            GLES20.glViewport(0, 0, glState.getWidth(), glState.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            try {
                if (ready) {
                    // First pass: a full-screen quad with the geometry texture coordinates, so a
                    // CENTER_CROP crop is applied in this pass.
                    program.draw(textureId, defaultVertexBuffer, texCoordBuffer);
                }
            } catch(Exception e) {
                // drawing errors are ignored
            }
            // bind the default framebuffer as render target
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);


            if (filter != null) {
                // Second pass: the filter draws the offscreen texture through vertexBuffer, whose
                // quad is shrunk outside CENTER_CROP mode so the image sits between bars. With no
                // filter, the screen shows only the clear colour.
                filter.draw(glState.getTexture(), 0, vertexBuffer, defaultTexCoordBuffer);
            }
        }
    }

    /**
     * Without a texture view the runnable is dropped, so clearImage and setImageWithOptions then
     * change nothing.
     */
    protected void runOnGlThread(Runnable runnable) {
        if (glTexture != null) {
            glTexture.runOnGlThread(runnable);
        }
    }

    /**
     * A null filter is ignored and the current one is kept. The old filter is released on the
     * calling thread and 5863 is sent; the new one is only flagged and gets init and size on the
     * next drawn frame.
     */
    public void setFilter(Filter filter) {
        if (filter != null) {
            if (this.filter != null) {
                this.filter.release();

                if (handler != null) {
                    handler.sendEmptyMessage(5863);
                }
            }
            this.filter = filter;
            pendingSetup = true;
        }
    }

    public Filter getFilter() {
        return this.filter;
    }

    /**
     * Deletion runs on the GL thread, and resetting textureId to -1 and ready to false stops
     * onDrawFrame from drawing either pass.
     */
    public void clearImage() {
        runOnGlThread(new Runnable() {
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = -1;
                ready = false;
            }
        });
    }

    /**
     * -1 is the no-texture value used throughout.
     */
    public boolean hasImage() {
        return textureId != -1;
    }

    public void setImage(final Bitmap image, boolean hasAlpha, final WeakHandler handler) {
        // Passes no filter and no rotation, so the current rotation and flip flags stay as they
        // are.
        setImageWithOptions(image, hasAlpha, handler, null, null,false, false);
    }

    /**
     * A null image returns at once, and all other work runs on the GL thread. The filter parameter
     * shadows the field and, when non-null, replaces it after the upload.
     */
    public void setImageWithOptions(final Bitmap image, final boolean hasAlpha, final WeakHandler handler, final Filter filter, final ImageRotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        if (image != null) {
            runOnGlThread(new Runnable() {
                public void run() {
                    // The bitmap is checked again because it may have been recycled between
                    // posting and running.
                    if (image == null || image.isRecycled()) {
                        Logger.e("setImageBitmap error : " + (image == null) + " " + (image == null || image.isRecycled()));
                        return;
                    }

                    // Any previous texture is deleted first, and ready stays false until the new
                    // upload and its geometry are done.
                    if (textureId != -1) {
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                        textureId = -1;
                        ready = false;
                    }

                    Bitmap bitmap = null;

                    Logger.e("setImageBitmap start resizeBitmap jni : " + (image.getWidth() % 2 == 1) + " " +image.getHeight());

                    // pad odd widths by one transparent column
                    if (image.getWidth() % 2 == 1) {
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setFilterBitmap(true);

                        // Example: a 301 x 200 image becomes a 302 x 200 copy, with the source
                        // drawn at the left edge and the last column left transparent.
                        bitmap = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawARGB(0, 0, 0, 0);
                        canvas.drawBitmap(image, 0, 0, p);
                    }

                    // The native library uploads the bitmap and returns the new texture id.
                    textureId = ImageNativeLibrary.glTexImage2D(bitmap != null ? bitmap : image, -1);

                    // The padded copy is recycled after the upload and reported with 5863 to the
                    // renderer's own handler, while 806 goes to the handler passed in.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();

                        if (ImageRenderer.this.handler != null) {
                            ImageRenderer.this.handler.sendEmptyMessage(5863);
                        }
                    }

                    if (handler != null) {
                        handler.sendEmptyMessage(806);
                    }

                    // Flip flags are applied only together with a rotation; with a null rotation
                    // the flip arguments are ignored.
                    if (rotation != null) {
                        imageRotation = rotation;
                        ImageRenderer.this.flipHorizontal = flipHorizontal;
                        ImageRenderer.this.flipVertical = flipVertical;
                    }

                    Logger.e("setImageBitmap start resizeBitmap jni2 : " + rotation);

                    // The unpadded source size is recorded, and it drives the aspect fit.
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();

                    updateGeometry();

                    Logger.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + hasAlpha);

                    // ready is set only after the geometry is computed, so the next frame draws
                    // with coordinates for this image.
                    ready = true;

                    if (filter != null) {
                        setFilter(filter);
                    }
                }
            });
        }
    }

    /**
     * Takes effect at the next updateGeometry, such as after a rotation change, a surface resize
     * or a new image. Every mode other than CENTER_CROP uses the fit-inside branch.
     */
    public void setScaleMode(GLTextureBase.ScaleType mode) {
        scaleMode = mode;
    }

    /**
     * Overwritten by the next updateGeometry that gets past its size check.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Does its work only once both a surface size and an image size are known, so whichever of
     * onSurfaceChanged or an image upload comes last computes the layout. It fits the image,
     * rotated if needed, inside the surface and writes vertexBuffer and texCoordBuffer.
     */
    protected void updateGeometry() {
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }

        float imageWidth = this.imageWidth;
        float imageHeight = this.imageHeight;

        // At 90 or 270 degrees the image's width and height swap on screen.
        if (imageRotation == ImageRotation.ROTATION_90
                || imageRotation == ImageRotation.ROTATION_270) {
            imageWidth = this.imageHeight;
            imageHeight = this.imageWidth;
        }

        int sWidth = surfaceWidth;
        int sHeight = surfaceHeight;

        // Odd surface sides are rounded up to even, e.g. 1079 becomes 1080.
        if (sWidth % 2 == 1) {
            sWidth += 1;
        }

        if (sHeight % 2 == 1) {
            sHeight += 1;
        }

        float ratioW = sWidth / imageWidth;
        float ratioH = sHeight / imageHeight;

        // The smaller ratio is the largest scale that keeps the whole image inside the surface.
        // Example: a 1080 x 1920 surface and a 4000 x 3000 image give ratioW 0.27 and ratioH 0.64,
        // so the view is 1080 x 810.
        float ratioMax = Math.min(ratioW, ratioH);
        viewWidth = Math.round(imageWidth * ratioMax);
        viewHeight = Math.round(imageHeight * ratioMax);


        Logger.e("aspect collmode : " + hasImage() + " imgRotation : "  + imageRotation + " - ratioW : " + ratioW + ", " + sWidth + " / " + imageWidth + " - ratioH : " + ratioH + ", " + sHeight + " / " + imageHeight);
        Logger.e("aspect - ratioMax : " + ratioMax + ", sWidth : " + viewWidth + " sHeight" + viewHeight + " " + (float)(sWidth) / viewWidth + " " + (float)(sHeight) / viewHeight);

        // These are how many times the surface exceeds the view on each axis, and the tighter axis
        // comes out at 1. In the example scaleX is 1 and scaleY is 1920 / 810, about 2.37.
        float scaleY = (float)(sHeight) / viewHeight;
        float scaleX = (float)(sWidth) / viewWidth;

        final float[] vertexCoords = this.vertexCoords;
        final float[] texCoords = TextureCoords.getCoords(imageRotation, flipHorizontal, flipVertical);

        float[] newVertexCoords;
        float[] newTexCoords;
        if (scaleMode == GLTextureBase.ScaleType.CENTER_CROP) {

            // Even-indexed x coordinates use the vertical distance and odd-indexed y coordinates
            // the horizontal one. In the example x is cut to 0.289 to 0.711, about 1688 x 3000
            // texels, which matches the shape of the 1080 x 1920 surface.
            final float distHorizontalTex = (1 - 1 / scaleX) / 2;
            final float distVerticalTex = (1 - 1 / scaleY) / 2;

            // crop
            newTexCoords = new float[] {
                    adjustTexCoord(texCoords[0], distVerticalTex), adjustTexCoord(texCoords[1], distHorizontalTex),
                    adjustTexCoord(texCoords[2], distVerticalTex), adjustTexCoord(texCoords[3], distHorizontalTex),
                    adjustTexCoord(texCoords[4], distVerticalTex), adjustTexCoord(texCoords[5], distHorizontalTex),
                    adjustTexCoord(texCoords[6], distVerticalTex), adjustTexCoord(texCoords[7], distHorizontalTex),
            };

            // The cropped image fills the whole surface.
            newVertexCoords = vertexCoords;

        } else {
            newTexCoords = texCoords;

            // Fit-inside keeps the full texture and shrinks the quad instead, e.g. y corners of
            // plus or minus 1 become about 0.42 at scaleY 2.37, leaving bars above and below.
            newVertexCoords = new float[] {
                    vertexCoords[0] / (scaleX), vertexCoords[1] / (scaleY),
                    vertexCoords[2] / (scaleX), vertexCoords[3] / (scaleY),
                    vertexCoords[4] / (scaleX), vertexCoords[5] / (scaleY),
                    vertexCoords[6] / (scaleX), vertexCoords[7] / (scaleY),
            };
        }

        // Each buffer is cleared, refilled and rewound to 0 so GL reads the new eight floats from
        // the start.
        vertexBuffer.clear();
        vertexBuffer.put(newVertexCoords).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(newTexCoords).position(0);
    }

    /**
     * Treats each texture coordinate as 0 or 1: a 0 moves in to distance and anything else moves
     * to 1 - distance, e.g. 1 with distance 0.289 becomes 0.711.
     */
    private float adjustTexCoord(float coord, float distance) {
        return coord != 0 ? 1 - distance : distance;
    }

    /**
     * Geometry is recomputed at once, on the calling thread.
     */
    public void setImageRotation(ImageRotation imageRotation) {
        this.imageRotation = imageRotation;
        updateGeometry();
    }

    /**
     * The flags are stored before setImageRotation so that its recompute uses them.
     */
    public void setRotationAndFlip(ImageRotation imageRotation, boolean horizontal, boolean vertical) {
        flipHorizontal = horizontal;
        flipVertical = vertical;
        setImageRotation(imageRotation);
    }

    public ImageRotation getImageRotation() {
        return imageRotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setHandler(WeakHandler handler) {
        this.handler = handler;
    }

    /**
     * clearImage only queues the texture deletion on the GL thread, while the framebuffer, program
     * and filter are released at once on the calling thread. Clearing the handler stops further
     * messages.
     */
    public void release() {
        clearImage();

        if (glState != null) {
            glState.release();
        }

        if (program != null) {
            program.release();
        }

        if (filter != null) {
            filter.release();
        }

        handler = null;
    }
}
