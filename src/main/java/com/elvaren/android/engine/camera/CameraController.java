package com.elvaren.android.engine.camera;

import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;

import java.util.List;

/**
 * Wraps the legacy android.hardware.Camera API. In BaseCameraController, the methods ending in 2
 * read the open camera's parameters.
 */
public interface CameraController {
    /**
     * Copies facing (front or back) and the sensor orientation in degrees from Camera.CameraInfo.
     */
    class CameraFacingInfo {
        public int facing;
        public int orientation;
    }

    /**
     * 카메라 오픈
     *
     * @param openCameraId 카메라 ID
     */
    void openCamera(final int openCameraId);

    /**
     * 카메라 close
     */
    void releaseCamera();

    /**
     * 카메라 오픈 여부
     */
    boolean isCameraOpen();

    /**
     * 카메라 고개 방향
     */
    int getCameraDisplayRotation();

    /**
     * 전면카메라 미러링 각도값
     */
    int getMirroredCameraRotation();

    /**
     * Takes Object, and the implementation casts it to SurfaceTexture.
     */
    void setPreviewTexture2(final Object surfaceTexture);

    void startPreview();

    void stopPreview();

    /**
     * @param jpegCallback  final PictureCallback
     * @param quickCapture  boolean
     */
    void takePicture(final PictureCallback jpegCallback, final boolean quickCapture);

    /**
     * @param shutterCallback final ShutterCallback
     * @param jpegCallback  final PictureCallback
     * @param quickCapture  boolean
     */
    void takePictureWithShutter(final ShutterCallback shutterCallback, final PictureCallback jpegCallback, final boolean quickCapture);

    void reset();

    // torch mode
    void setFlashMode(String flashMode);

    void setFocusMode(String focusMode);

    /**
     * 줌 정보들
     */
    boolean isZoomSupported2();

    int getMaxZoom2();

    /**
     * step is expected between 0 and getMaxZoom2().
     */
    void setZoom(int step);

    /**
     * 서포팅 해상도들
     */
    List<Camera.Size> getSupportedPreviewSizes2();

    List<Camera.Size> getSupportedPictureSizes2();

    Camera.Size getPreviewSize2();

    /**
     * 플래쉬, 포커스 모드
     */
    List<String> getSupportedFlashModes2();

    List<String> getSupportedFocusModes2();

    Camera getCamera();

    void setCamera(final Camera camera);

    boolean isFaceCamera();

    int getCameraId();

    void setCameraId(final int cameraId);

    int getNumberOfCameras();
}
