package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;

import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.camera.CameraFactory;
import com.elvaren.base.helper.WeakHandler;

/**
 * Owns the camera controller of a camera view: opens the camera with the id it holds (the
 * default one at first) and starts the subclass's preview on it.
 */
public abstract class CameraViewBase {
    protected final CameraController mCameraHelper;

    public CameraViewBase(Context context, int defaultCameraId) {
        mCameraHelper = CameraFactory.create(context);
        mCameraHelper.setCameraId(defaultCameraId);
    }

    /** Any open camera is released first; a failure to open is thrown to the caller. */
    public void openCamera(int cameraId) {
        mCameraHelper.openCamera(cameraId);
        startPreviewTry();
    }

    public CameraController getCameraController() {
        return mCameraHelper;
    }

    public void releaseCamera() {
        mCameraHelper.releaseCamera();
    }

    public void stopPreview() {
        mCameraHelper.stopPreview();
    }

    protected abstract void removePreview();

    protected abstract void startPreviewTry();

    public abstract void restartPreview();

    public abstract boolean isPreviewing();

    public abstract void setActNHandler(Activity activity, WeakHandler handler);
}
