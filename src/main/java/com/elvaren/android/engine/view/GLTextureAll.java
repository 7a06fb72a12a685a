/*
 * Displays either a live camera preview or a still bitmap through a CameraPreviewRenderer, and
 * serves as the PreviewController that CameraPreview drives. Camera work goes through the
 * CameraController given to setCameraHelper, which is also handed to the renderer, so it must be
 * set before startPreview or any capture. Mute captures run on the GL thread via queueEvent, and
 * the resulting bitmaps are then posted through the WeakHandler to whichever CaptureListener was
 * stored last. Image setters store the bitmap in image, pass it to the renderer and end with
 * recycle(), while release, setScaleType, recycleImage and refresh recycle that bitmap.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.gl.EffectFilter;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.ogles.EglConfigChooser;
import com.elvaren.android.engine.ogles.EglContextFactory;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.ogles.GlSurfaceView;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.WeakHandler;

import java.util.List;

public class GLTextureAll extends GlSurfaceView implements CameraPreview.PreviewController, ImageDisplay {

    /**
     * Supplied through setCameraHelper and must be set before capture2 or captureWithShutter,
     * which use it without a null check.
     */
    private CameraController cameraHelper;
    /**
     * Created during construction, except in the layout editor, where it stays null.
     */
    protected CameraPreviewRenderer renderer;
    /**
     * Target for capture notifications and the 5863 message; it is also handed to the renderer.
     */
    protected WeakHandler handler;
    /**
     * Last bitmap given to a setter, kept for getImage and reloadImage.
     */
    protected Bitmap image;

    /**
     * A single slot shared by both mute capture paths and the camera captures. It is read only
     * when the posted notification runs, so a newer capture replaces the listener of one still
     * pending.
     */
    private CameraPreview.CaptureListener captureListener;
    /**
     * Set from renderer.setupCamera in startPreview and cleared in stopPreviewCancel.
     */
    private boolean previewing;

    public enum ScaleType {
        CENTER_INSIDE, CENTER_CROP
    }

    public GLTextureAll(Context context) {
        super(context);

        initView();
    }

    public GLTextureAll(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    @SuppressLint("NewApi")
    private void initView() {

        // isInEditMode is true in the layout editor, where no EGL setup is done and no renderer is
        // created.
        if (!isInEditMode()) {
            setEGLConfigChooser(new EglConfigChooser(false));
            setEGLContextFactory(new EglContextFactory());

            setEGLContextClientVersion(2);

            createRenderer();
        }
    }

    /**
     * Protected so a subclass can install another renderer; the base version sets the
     * render-when-dirty mode.
     */
    protected void createRenderer() {
        renderer = new CameraPreviewRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }


    public void setPreviewMode(CameraPreviewRenderer.SourceType pMode) {
        if (renderer != null) {
            renderer.setSourceType(pMode);
        }
    }


    @Override
    public void setShader(final Filter filter) {
        // A null filter is logged and ignored, keeping the current pipeline. Unlike GLTextureBase,
        // the filter is set on the calling thread rather than queued.
        if (filter == null) {
            Logger.e("setShader error : shader is null");
            return;
        }
        renderer.setRenderPipeline(filter);
    }

    @Override
    public Filter getShader() {
        if (renderer == null) return null;
        return renderer.getRenderPipeline();
    }

    public void reloadImage() {
        // Sends the stored bitmap to the renderer again, for example after resetRenderer cleared
        // its texture; a missing or recycled bitmap is skipped.
        if (image == null || image.isRecycled()) return;
        renderer.setImageBitmap(image, false, null);
        recycle();
    }

    @Override
    public void setImage(final Bitmap bitmap) {
        image = bitmap;
        renderer.setImageBitmap(bitmap, false, null);
        recycle();
    }

    @Override
    public void setImageWithShader(final Bitmap bitmap, Filter lutFilter) {
        // A null filter returns before image is replaced, so the previous bitmap stays stored.
        if (lutFilter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }

        image = bitmap;
        renderer.loadImageBitmap(bitmap, false, null, lutFilter, null, false, false);
        recycle();
    }

    public void setImageWithParams(final Bitmap bitmap, final WeakHandler handler,
                                   final ImageRotation rotation
            , boolean flipHorizontal, boolean flipVertical) {

        image = bitmap;
        renderer.loadImageBitmap(bitmap, false, handler, null, rotation, flipHorizontal, flipVertical);
        recycle();
    }

    @Override
    public void setImageWithOptions(final Bitmap bitmap, final WeakHandler handler, Filter lutFilter,
                                    final ImageRotation rotation
            , boolean flipHorizontal, boolean flipVertical) {
        if (lutFilter == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }

        image = bitmap;
        renderer.loadImageBitmap(bitmap, false, handler, lutFilter, rotation, flipHorizontal, flipVertical);
        recycle();

    }

    /**
     * True while the renderer holds an image texture; CameraPreview uses this to decide whether to
     * open or release the camera.
     */
    public boolean isCapturedImage() {
        return renderer.hasImageTexture();
    }

    @Override
    public Bitmap getImage() {
        return image;
    }

    /**
     * Besides changing the scale, this discards the image texture and recycles the stored bitmap,
     * so a new image must be set afterwards; setScaleTypeOnly changes the scale alone.
     */
    public void setScaleType(ScaleType scaleType) {
        renderer.setScaleType(scaleType);
        renderer.clearImageTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
        image = null;
        recycle();
    }

    public void setScaleTypeOnly(ScaleType scaleType) {
        renderer.setScaleType(scaleType);
    }

    @Override
    public void setRotation(final ImageRotation rotation) {
        renderer.setImageRotation(rotation);
    }

    @Override
    public void setRotationAndFlip(final ImageRotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        renderer.setImageRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void release() {
        renderer.clearImageTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
        image = null;
        recycle();
    }

    /**
     * Clears the texture but keeps the bitmap reference without recycling it, so reloadImage can
     * restore the image.
     */
    public void resetRenderer() {
        renderer.clearImageTexture();
        recycle();
    }

    @Override
    public WeakHandler getHandler() {
        return handler;
    }

    public void setHandler(WeakHandler handler) {
        this.handler = handler;
        if (renderer != null) {
            renderer.setMessageHandler(handler);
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
        // The bitmap is recycled at once, while the renderer is released inside queueEvent so that
        // the release runs on the GL thread.
        recycleImage();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) renderer.release();
            }
        });

        // The message goes to the old handler before setHandler(null) detaches it from this view
        // and from the renderer.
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

    public void setFps(EffectFilter fps) {
        if (renderer != null) {
            renderer.setEffectFilter(fps);
        }
    }

    @Override
    public void startPreview() {
        // previewing records whether the renderer's camera setup succeeded, whether or not the
        // camera preview below starts.
        previewing  = renderer.setupCamera();

        initFocusMode();

        if(cameraHelper != null) {
            try {
            int[] fpsRange = new int[2];
            cameraHelper.getCamera().getParameters().getPreviewFpsRange(fpsRange);
            Logger.b("startPreviewTry:camFPS:"+fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]+"~"+fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

            // Android reports fps ranges scaled by 1000, and frameRateLimit is a static field
            // shared with all its readers. For example, 60000~60000 gives 60 with a spread of 0
            // (below 10) and a value over 30, so the limit is 30. 30000~30000 gives 30, which is
            // not over 30, so the limit is 9999. 15000~30000 has a spread of 15, so the limit is
            // 9999.
            CodecConstants.frameRateLimit = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]/1000;
            boolean isVariableCam = (fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])/1000 < 10;
            if(isVariableCam && CodecConstants.frameRateLimit > 30){
                CodecConstants.frameRateLimit = 30;
            }else{
                CodecConstants.frameRateLimit = 9999;
            }

            }catch (RuntimeException e){
                e.printStackTrace();
            }

            // Runs even when reading the range failed, since the catch above only prints the stack
            // trace.
            cameraHelper.startPreview();
        }
        Logger.e("onStartPreviewFinished");

    }

    /**
     * Switches to continuous-picture focus only when the camera lists that mode; otherwise, or if
     * the camera throws a RuntimeException, the focus mode is left unchanged.
     */
    public void initFocusMode() {
        if(cameraHelper == null || cameraHelper.getCamera() == null) return;
        try {

            List<String> supportedFocusModes = cameraHelper.getCamera().getParameters().getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                Camera.Parameters parameters = cameraHelper.getCamera().getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                Logger.d("Rowan", "initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                cameraHelper.getCamera().setParameters(parameters);
            }
        }
        catch (RuntimeException ex) {

        }

    }

    @Override
    public void restartPreview2() {
        // Synchronized on this view like stopPreviewCancel, so a restart and a stop do not
        // interleave. Unlike startPreview, it leaves previewing and the frame-rate limit
        // unchanged.
        synchronized (this) {
            if (renderer != null) {
                renderer.resetStartCount();
            }

            initFocusMode();
            if(cameraHelper != null) {
                cameraHelper.startPreview();
            }

        }
    }

    public void setOnFaceDetectionListener(CameraPreviewRenderer.FaceListener fListener) {
        if (renderer != null) {
            renderer.setFaceListener(fListener);
        }
    }

    public void pauseRenderer() {
        if (renderer != null) {
            renderer.stopFaceDetection();
        }
    }

    public void resumeRenderer() {
        if (renderer != null) {
            renderer.startFaceDetection();
        }
    }

    public boolean isInitialized() {
        return renderer != null ? renderer.hasFaces() : false;
    }

    @Override
    public void stopPreview2() {
        // A plain stop always cancels, replacing the renderer's frame listener with
        // FrameListener.CANCEL.
        stopPreviewCancel(true);
    }

    @Override
    public void stopPreviewCancel(boolean isCancel) {
        synchronized (this) {
            // Cleared before anything else, whatever happens with face detection.
            previewing = false;

            // Face detection is stopped only when AppConfig enables it, the helper reports a face
            // camera and the camera supports at least one detected face. Any exception is logged,
            // and the rest of the stop still runs.
            if (AppConfig.faceDetectionEnabled) {
                try {
                    if (cameraHelper.isFaceCamera()) {
                        Camera camera = cameraHelper.getCamera();
                        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                            camera.setFaceDetectionListener(null);
                            camera.stopFaceDetection();
                        }
                    }
                } catch (Exception e) {
                    Logger.e("onStopPreview() facedetection stop error : " + e.getLocalizedMessage());
                }
            }

            // Only a cancelling stop swaps in FrameListener.CANCEL; with isCancel false, the
            // listener set by renderToTarget stays.
            if(isCancel == true && renderer != null) {
                renderer.setFrameListener(FrameListener.CANCEL);
            }
        }
    }

    public boolean isPreviewing2() {
        return previewing;
    }

    @Override
    public void setCameraHelper(CameraController helper) {
        // The same helper goes to the renderer, so both work on one camera; CameraPreview passes
        // null here when it detaches.
        cameraHelper = helper;
        renderer.setCameraController(helper);
    }

    @Override
    public void capture2(CameraPreview.CaptureListener listener, boolean muteMode, Camera.PictureCallback callback) {
        captureListener = listener;
        Logger.d("Rowan", "takePicture " + listener + muteMode);
        // Failures from reset are swallowed, so the picture is still taken.
        try {
            cameraHelper.reset();
        }catch (Exception e) {
        }
        cameraHelper.takePicture(callback, muteMode);
    }

    @Override
    public void captureWithShutter(Camera.ShutterCallback shutterCallback, CameraPreview.CaptureListener listener, boolean muteMode, Camera.PictureCallback callback) {
        captureListener = listener;
        Logger.d("Rowan", "takePicture " + listener + muteMode);
        try {
            cameraHelper.reset();
        } catch (Exception e) {
        }
        cameraHelper.takePictureWithShutter(shutterCallback, callback, muteMode);
    }

    @Override
    public void captureMuteMode2(CameraPreview.CaptureListener listener, final boolean useUserFilter, final int targetSize, final boolean unOiledFilter, final boolean isOnetimeShot) {
        startMuteCapture(listener, useUserFilter, targetSize, unOiledFilter, isOnetimeShot);
    }

    @Override
    public void captureMuteModeColl2(CameraPreview.CaptureListener listener, final int targetSize, final boolean isMotionOn, final boolean useGLfilter) {
        startMuteCaptureColl(listener, targetSize, isMotionOn, useGLfilter);
    }

    /**
     * The listener is stored first, then the renderer reads the frame on the GL thread, and its
     * callback hands the bitmaps to notifyCaptured.
     */
    public void startMuteCapture(CameraPreview.CaptureListener listener, final boolean useUserFilter, final int targetSize, final boolean unOiledFilter, final boolean isOnetimeShot) {
        captureListener = listener;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.captureBitmapsWithCallback(useUserFilter, targetSize, unOiledFilter, isOnetimeShot, new CameraPreviewRenderer.BitmapCallback() {
                    @Override
                    public void onBitmapsReady(final Bitmap fullBitmap,final Bitmap previewBitmap) {
                        notifyCaptured(fullBitmap, previewBitmap);
                    }
                });
            }
        });
    }

    /**
     * Posts to the handler, so onCaptured runs on the handler's thread. The handler must be set by
     * the time the bitmaps are ready, and the listener's boolean result is ignored.
     */
    void notifyCaptured(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                captureListener.onCaptured(fullBitmap, previewBitmap);
            }
        });
    }

    /**
     * Same flow as startMuteCapture, but it uses renderer.captureBitmaps and ends in
     * notifyCollCaptured.
     */
    public void startMuteCaptureColl(CameraPreview.CaptureListener listener, final int targetSize, final boolean isMotionOn, final boolean useGLfilter) {
        captureListener = listener;
        queueEvent(new Runnable() {
            @Override
            public void run() {

                renderer.captureBitmaps(targetSize, isMotionOn, useGLfilter, new CameraPreviewRenderer.BitmapCallback() {
                    @Override
                    public void onBitmapsReady(final Bitmap fullBitmap,final Bitmap previewBitmap) {
                        notifyCollCaptured(fullBitmap, previewBitmap);
                    }
                });
            }
        });
    }

    /**
     * Same as notifyCaptured, but it calls onCollCaptured on the listener stored last.
     */
    void notifyCollCaptured(final Bitmap fullBitmap, final Bitmap previewBitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                captureListener.onCollCaptured(fullBitmap, previewBitmap);
            }
        });
    }

    public boolean isVideoRecording() {
        return renderer.isVideoReady();
    }

    public boolean isPaused() {
        return renderer.isVideoRecording();
    }

    public boolean startRecording(CaptureOption pSize, final boolean isBeauty) {
        return renderer.startRecording(pSize, isBeauty);
    }

    public void stopRecording() {
        renderer.stopVideo();
    }

    public FrameSize getPreviewSize() {
        return renderer.getVideoSize();
    }

    public FrameSize getOutputSize() {
        return renderer.getVideoPreviewSize();
    }

    public boolean isStarted() {
        return renderer != null ? renderer.isVideoRecording() : false;
    }

    /**
     * Sets the renderer's frame listener; a cancelling stop later replaces it with
     * FrameListener.CANCEL.
     */
    public void renderToTarget(FrameListener pListener) {
        if (renderer != null) {
            renderer.setFrameListener(pListener);
        }
    }

    /**
     * Passes the recording preview mode to the renderer's paused flag.
     */
    public void setRecordingPreviewMode(boolean isPreviewMode) {
        if (renderer != null) renderer.setPaused(isPreviewMode);
    }

    @Override
    public void recycle() {
        super.recycle();
    }
}
