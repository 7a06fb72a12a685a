/*
 * Shows a still bitmap on a texture-based GL view through an ImageRenderer, with filter, rotation,
 * flip and scale settings and no camera. Each image setter stores the bitmap in image, hands it to
 * the renderer and calls recycle(). release, setScaleType, recycleImage and refresh recycle that
 * stored bitmap, while resetImage only drops the reference. Filter changes are queued to the GL
 * thread, and refresh releases the renderer there before detaching the handler.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.ogles.EglConfigChooser;
import com.elvaren.android.engine.ogles.EglContextFactory;
import com.elvaren.android.engine.ogles.GLTextureView;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.WeakHandler;

public class GLTextureBase extends GLTextureView implements ImageDisplay {

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }

    public GLTextureBase(Context context) {
        super(context);

        initView();
    }

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    @SuppressLint("NewApi")
    private void initView()
    {
        // Installs the EGL config chooser and context factory and requests an ES 2.0 context
        // before the renderer is attached; unlike GLTextureAll, there is no layout-editor check
        // here.
        setEGLConfigChooser(new EglConfigChooser(false));
        setEGLContextFactory(new EglContextFactory());

        setEGLContextClientVersion(2);

        createRenderer();
    }

    /**
     * Assigned by createRenderer during construction; the field has no initializer, so that value
     * is kept.
     */
    protected ImageRenderer renderer;
    protected WeakHandler handler;
    /**
     * Last bitmap given to a setter; release, setScaleType, recycleImage and refresh recycle it.
     */
    protected Bitmap image;

    protected void createRenderer() {
        renderer = new ImageRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setShader(final Filter filter) {
        // A null filter is logged and ignored; otherwise the filter is applied on the GL thread,
        // and recycle() runs there after it.
        if (filter == null) {
            Logger.e("setShader error : shader is null");
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(filter);
                recycle();
            }
        });
    }

    @Override
    public Filter getShader() {
        if (renderer == null) return null;
        return renderer.getFilter();
    }

    @Override
    public void recycle() {
        super.recycle();
    }

    @Override
    public void setImage(final Bitmap bitmap) {
        image = bitmap;
        renderer.setImage(bitmap, false, null);
        recycle();
    }

    @Override
    public void setImageWithShader(final Bitmap bitmap, Filter filter) {
        // A null filter returns before image is replaced, so the previous bitmap stays stored.
        if (filter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }

        image = bitmap;
        renderer.setImageWithOptions(bitmap, false, null, filter, null, false, false);
        recycle();
    }

    @Override
    public void setImageWithOptions(final Bitmap bitmap, final WeakHandler handler, Filter filter,
                                    final ImageRotation rotation
            , boolean flipHorizontal, boolean flipVertical) {
        if (filter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }

        image = bitmap;
        renderer.setImageWithOptions(bitmap, false, handler, filter, rotation, flipHorizontal, flipVertical);
        recycle();

    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    /**
     * Also clears the renderer's image and recycles the stored bitmap, so an image must be set
     * again; setScaleTypeOnly changes only the scale.
     */
    public void setScaleType(ScaleType scaleType) {
        renderer.setScaleMode(scaleType);
        renderer.clearImage();
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
        image = null;
        recycle();
    }

    public void setScaleTypeOnly(ScaleType scaleType) {
        renderer.setScaleMode(scaleType);
    }

    @Override
    public void setRotation(final ImageRotation rotation) {
        renderer.setImageRotation(rotation);
    }

    @Override
    public void setRotationAndFlip(final ImageRotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        renderer.setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void release() {
        renderer.clearImage();
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
        image = null;
        recycle();
    }

    /**
     * Drops the reference without recycling the bitmap, unlike release, so a caller that still
     * holds the bitmap can keep using it.
     */
    public void resetImage() {
        image = null;
        renderer.clearImage();
        recycle();
    }

    @Override
    public WeakHandler getHandler() {
        return handler;
    }

    /**
     * The handler is also passed to the renderer; refresh sets both to null.
     */
    public void setHandler(WeakHandler handler) {
        this.handler = handler;
        if (renderer != null) {
            renderer.setHandler(handler);
        }
    }

    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void refresh() {
        // Recycles the bitmap now and queues the renderer release to the GL thread, then sends
        // 5863 to the handler before clearing it here and in the renderer.
        recycleImage();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) renderer.release();
            }
        });

        if (handler != null) handler.sendEmptyMessage(5863);
        setHandler(null);
    }

    @Override
    public ImageRotation getIRotation() {
        return renderer.getImageRotation();
    }

    @Override
    public boolean isFlipHorizontal () {
        return renderer.isFlipHorizontal();
    }

    @Override
    public boolean isFlipVertical() {
        return renderer.isFlipVertical();
    }

    public void setFinalWidth(int pWidth) {
        renderer.setViewWidth(pWidth);
    }
    public void setFinalHeight(int pHeight) {
        renderer.setViewHeight(pHeight);
    }

    @Override
    public int getFinalWidth() {
        return renderer.getViewWidth();
    }
    @Override
    public int getFinalHeight() {
        return renderer.getViewHeight();
    }
}
