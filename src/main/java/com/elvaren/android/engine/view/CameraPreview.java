/*
 * Ties a camera to a GLTextureAll view. The constructor registers the view both as the
 * PreviewController and as a SurfaceHolder callback, so surface lifecycle events open or release
 * the camera through CameraViewBase. Preview and capture calls go to the controller only while one
 * is attached, so after removePreview they do nothing. A recording-preview flag, set through
 * setRecordingPreviewMode, keeps the camera open when the surface is destroyed, and the same flag
 * is also passed to the view's renderer.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.WeakHandler;

public class CameraPreview extends CameraViewBase implements SurfaceHolder.Callback {

    /**
     * The GL view doubles as the PreviewController held in mPreview, and its captured-image state
     * decides whether the surface callbacks touch the camera.
     */
    private GLTextureAll mGPUImage;
    private PreviewController mPreview;
    protected Activity mActivity;
    /**
     * When true, surfaceDestroyed leaves the camera open, and surfaceCreated skips opening it if
     * the view already holds a captured image.
     */
    private boolean mIsRecordingPreviewMode;

    /**
     * glTexture must not be null, because setPreview calls setCameraHelper on it as the preview
     * controller.
     */
    public CameraPreview(Context context, GLTextureAll glTexture, int defaultCameraID) {
        super(context, defaultCameraID);
        mGPUImage = glTexture;

        setPreview(mGPUImage);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened in every case except a view that holds a captured image while in
        // recording preview mode; any exception is only logged, so surface creation carries on.
        try {
            if (mGPUImage != null) {
                if (!mGPUImage.isCapturedImage()) {
                    Logger.e("open camera " + mCameraHelper.getCameraId());
                    openCamera(mCameraHelper.getCameraId());
                } else if (!mIsRecordingPreviewMode) {
                    Logger.e("open camera");
                    openCamera(mCameraHelper.getCameraId());
                }
            }
        } catch (Exception e) {
            Logger.e("error " + e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.e("width :  " + width + " height : " + height + " isCapturedImage ? " + mGPUImage.isCapturedImage());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mGPUImage != null) {
            // With a captured image on screen, or in recording preview mode, the camera is left
            // open here.
            if (!mGPUImage.isCapturedImage() && !mIsRecordingPreviewMode) {
                releaseCamera();
                Logger.e("is not capture mode - release camera");
            }

            // Message 5860 goes to the view's handler whenever the view exists, even when the
            // camera was kept open.
            if (mGPUImage.getHandler() != null) {
                mGPUImage.getHandler().sendEmptyMessage(5860);
            }
        }
    }

    /**
     * Implemented by GLTextureAll; CameraPreview forwards its preview and capture calls to it with
     * the arguments unchanged.
     */
    public interface PreviewController {

        void setCameraHelper(CameraController helper);
        void capture2(CaptureListener listener, boolean muteMode, Camera.PictureCallback callback);
        void captureWithShutter(Camera.ShutterCallback shutterCallback, CaptureListener listener, boolean muteMode, Camera.PictureCallback callback);
        void captureMuteMode2(CaptureListener listener, boolean useUserFilter, int targetSize, boolean unOiledFilter, boolean isOnetimeShot);
        void captureMuteModeColl2(CaptureListener listener, int targetSize, boolean applyOilEffect, boolean useUserFilter);
        void startPreview();
        void restartPreview2();
        void stopPreview2();
        void stopPreviewCancel(boolean isCancel);
    }

    /**
     * Receives the bitmaps from mute captures; GLTextureAll calls it on its handler's thread and
     * ignores the returned boolean.
     */
    public interface CaptureListener {
        boolean onCaptured(Bitmap bitmap, Bitmap previewBitmap);
        boolean onCollCaptured(Bitmap bitmap, Bitmap previewBitmap);
    }


    /**
     * Detaches the earlier controller first, so the previous one no longer holds the camera
     * helper.
     */
    private void setPreview(PreviewController preview) {
        removePreview();

        mPreview = preview;
        mPreview.setCameraHelper(mCameraHelper);
        if (mGPUImage != null) {
            SurfaceHolder holder = mGPUImage.getHolder();
            holder.addCallback(this);
        }
    }

    @Override
    protected void removePreview() {
        // The callback is removed only when the view is a SurfaceView; the controller's helper is
        // cleared before the reference is dropped.
        if(mGPUImage != null && mGPUImage instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mGPUImage;
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(this);
        }

        if(mPreview != null) {
            mPreview.setCameraHelper(null);
            mPreview = null;
        }
    }

    @Override
    protected void startPreviewTry() {
        if(mPreview != null) {
            mPreview.startPreview();
        }
    }

    @Override
    public void restartPreview() {
        if(mPreview != null) {
            mPreview.restartPreview2();
        }
    }

    @Override
    public void stopPreview() {
        super.stopPreview();
        if (mPreview != null) {
            mPreview.stopPreview2();
        }
    }

    /**
     * Like stopPreview, but the caller chooses whether the renderer's frame listener is replaced
     * with the cancel listener; the no-argument form always cancels.
     */
    public void stopPreview(boolean isCancel) {
        super.stopPreview();
        if (mPreview != null) {
            mPreview.stopPreviewCancel(isCancel);
        }
    }

    @Override
    public boolean isPreviewing() {
        // Reports the view's own flag, which startPreview sets from the renderer's camera setup
        // and stopPreviewCancel clears; returns false when there is no view.
        return mGPUImage != null ? mGPUImage.isPreviewing2() : false;
    }

    @Override
    public void setActNHandler(Activity act, WeakHandler handler) {
        // The handler is passed on to the view, which uses it for capture notifications and for
        // the surface-destroyed message.
        mActivity = act;
        if (mGPUImage != null)
            mGPUImage.setHandler(handler);
    }

    /**
     * Defaults the flag to false; the boolean reaches capture2 as its muteMode argument.
     */
    public void capture(CaptureListener listener, Camera.PictureCallback callback) {
        capture(listener, false, callback);
    }

    public void capture(CaptureListener listener, boolean useUserFilter, Camera.PictureCallback callback) {
        if(mPreview != null) {
            mPreview.capture2(listener, useUserFilter, callback);
        }
    }

    public void capture(Camera.ShutterCallback shutterCallback, CaptureListener listener, Camera.PictureCallback callback) {
        capture(shutterCallback, listener, false, callback);
    }

    public void capture(Camera.ShutterCallback shutterCallback, CaptureListener listener, boolean useUserFilter, Camera.PictureCallback callback) {
        if(mPreview != null) {
            mPreview.captureWithShutter(shutterCallback, listener, useUserFilter, callback);
        }
    }

    public void captureMuteMode(CaptureListener listener, boolean useUserFilter, int targetSize, boolean unOiledFilter, boolean isOnetimeShot) {
        if (mPreview != null) {
            mPreview.captureMuteMode2(listener, useUserFilter, targetSize, unOiledFilter, isOnetimeShot);
        }
    }

    /**
     * Arguments are forwarded by position, so applyOilEffect and useUserFilter arrive as the
     * controller's isMotionOn and useGLfilter.
     */
    public void captureMuteModeColl(CaptureListener listener, int targetSize, boolean applyOilEffect, boolean useUserFilter) {
        if (mPreview != null) {
            mPreview.captureMuteModeColl2(listener, targetSize, applyOilEffect, useUserFilter);
        }
    }

    /**
     * The flag is stored for the surface callbacks and also goes to the view, which passes it to
     * its renderer's paused flag.
     */
    public void setRecordingPreviewMode(boolean isPreviewMode) {
        mIsRecordingPreviewMode = isPreviewMode;
        if (mGPUImage != null) mGPUImage.setRecordingPreviewMode(isPreviewMode);
    }
}
