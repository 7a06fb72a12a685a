/*
 * Wraps the android.hardware.Camera API behind CameraController. openCamera releases any open
 * camera, opens the requested id and remembers it. Facing and orientation queries read that id,
 * while the preview, capture, parameter and zoom methods act on the held Camera, so those need a
 * successful openCamera first. The rotation methods combine the display rotation with the sensor
 * orientation. Many failures are logged or ignored, but openCamera and setPreviewTexture2 rethrow
 * them without declaring them.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.view.Surface;
import android.view.WindowManager;

import com.elvaren.base.helper.log.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Package-private base class; CameraFactory hands out its public subclass DefaultCameraController.
 */
class BaseCameraController implements Camera.OnZoomChangeListener, CameraController {
    protected boolean ready = false;
    private Camera camera;
    private Camera.OnZoomChangeListener zoomListener;
    private final Context context;
    /**
     * Id from the last successful openCamera, 0 before any open. It keeps that value after
     * releaseCamera.
     */
    private int cameraId;

    public BaseCameraController(final Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return this.context;
    }

    @Override
    public final Camera getCamera() {
        return this.camera;
    }

    @Override
    public final void setCamera(final Camera camera) {
        this.camera = camera;
    }

    @Override
    public int getNumberOfCameras() { return Camera.getNumberOfCameras(); }

    @Override
    public void setCameraId(final int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public final int getCameraId() {
        return this.cameraId;
    }

    /**
     * Uses the static Camera.getCameraInfo with cameraId, so no open camera is needed. An invalid
     * id makes the platform throw RuntimeException, which isFaceCamera catches and turns into
     * false.
     */
    public CameraFacingInfo getCameraFacingInfo() {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(), cameraInfo);
        final CameraFacingInfo facingInfo = new CameraFacingInfo();
        facingInfo.facing = cameraInfo.facing;
        facingInfo.orientation = cameraInfo.orientation;
        return facingInfo;
    }

    @Override
    public final boolean isFaceCamera() {
        try {
            return getCameraFacingInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (final RuntimeException e) {
            Logger.e("isFaceCamera fail e : " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public final boolean isCameraOpen() {
        return getCamera() != null;
    }

    /**
     * With more than one camera, the given id is opened. With one camera or fewer, only id 0 is
     * accepted, through Camera.open(), and any other id fails. On failure cameraId keeps its old
     * value.
     */
    @Override
    public void openCamera(final int openCameraId) {
        try {
            // Releases first so the device is never opened twice. If the open below throws, no
            // camera is left open.
            releaseCamera();
            if (getNumberOfCameras() > 1) {
                Logger.e("try open Camera : "+openCameraId);
                setCamera(Camera.open(openCameraId));
                Logger.e("try open Camera success");
            } else if (openCameraId == 0) {
                setCamera(Camera.open());
            } else {
                // Sends a non-zero id on a single-camera device to the catch below.
                throw new Exception();
            }
            setCameraId(openCameraId);
        } catch (final Exception e) {
            Logger.e("try open Camera fail e : "+e.getLocalizedMessage());
            // sneakyThrow throws by itself, so callers receive a checked Exception that openCamera
            // does not declare. It carries only the message of the original error.
            throw sneakyThrow(new Exception(e.getLocalizedMessage()));
        }
    }

    @Override
    public final void releaseCamera() {
        // Stops the preview and clears its callback before release, then drops the reference so
        // isCameraOpen returns false.
        if (getCamera() != null) {
            stopPreview();
            getCamera().release();
            setCamera(null);
        }
    }

    /**
     * Example: a front camera with orientation 270 and the display at 90 gives (270+90)%360 = 0. A
     * back camera with orientation 90 and the display at 90 gives (90-90+360)%360 = 0. The added
     * 360 keeps the back-camera result non-negative.
     */
    @Override
    public int getCameraDisplayRotation() {
        final int rotation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        final CameraFacingInfo facingInfo = getCameraFacingInfo();
        if (facingInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (facingInfo.orientation+degrees)%360;
        } else {
            return (facingInfo.orientation - degrees + 360)%360;
        }
    }

    // TODO 앞뒤 해결이 필요해서..
    @Override
    public int getMirroredCameraRotation() {
        int result = 0;
        final int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180; // 가능 한가?
                break;
            case Surface.ROTATION_270:
                result = 270; // 가능 한가?
                break;
        }
        final CameraFacingInfo facingInfo = getCameraFacingInfo();
        if (facingInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360-(facingInfo.orientation + result)%360)%360;
        } else {
            return (facingInfo.orientation - result + 360) % 360;
        }
    }

    /**
     * The argument must be a SurfaceTexture. An IOException from the camera is rethrown undeclared
     * through sneakyThrow.
     */
    @Override
    public void setPreviewTexture2(final Object surfaceTexture) {
        try {
            getCamera().setPreviewTexture((SurfaceTexture)surfaceTexture);
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Any failure, including no open camera, is caught and ignored.
     */
    @Override
    public void startPreview() {
        try {
            camera.startPreview();
        } catch (final Exception e) {

        }
    }

    /**
     * Synchronized on this instance, so concurrent calls, including the one inside releaseCamera,
     * do not interleave. Each step has its own try, so a failed callback removal does not skip
     * stopping the preview.
     */
    @Override
    public final void stopPreview() {
        // remove the preview callback before stopping the preview
        synchronized (this) {
            if (getCamera() != null) {
                try {
                    getCamera().setPreviewCallback(null);
                } catch (final Exception e) {
                    Logger.e("stopPreview setPreviewCallback fail e : " + e.getLocalizedMessage());
                }
                try {
                    getCamera().stopPreview();
                } catch (final Exception e) {
                    Logger.e("stopPreview fail e : " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Clears the preview callback and requests a garbage collection before capture. On any
     * failure, jpegCallback receives null data and a null camera, so callbacks must handle null.
     */
    @Override
    public void takePicture(final PictureCallback jpegCallback, final boolean quickCapture) {
        try {
            camera.setPreviewCallback(null);
            Logger.d("Mia","!! go takePicture");
            Runtime.getRuntime().gc();
            camera.takePicture(null, null, jpegCallback);
        } catch (final Exception e) {
            Logger.d("Mia","!! go takePicture ERROR : "+e.getLocalizedMessage());
            if (jpegCallback != null) {
                jpegCallback.onPictureTaken(null, null);
            }
        }
    }

    /**
     * Works like takePicture but also passes the shutter callback to the camera. Failures reach
     * only jpegCallback, with nulls.
     */
    @Override
    public void takePictureWithShutter(final ShutterCallback shutterCallback, final PictureCallback jpegCallback, final boolean quickCapture) {
        try {
            camera.setPreviewCallback(null);
            Logger.d("Mia","!! go takePicture");
            Runtime.getRuntime().gc();
            camera.takePicture(shutterCallback, null, jpegCallback);
        } catch (final Exception e) {
            Logger.d("Mia","!! go takePicture ERROR : "+e.getLocalizedMessage());
            if (jpegCallback != null) {
                jpegCallback.onPictureTaken(null, null);
            }
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Throws NullPointerException when no camera is open. The zoom methods catch it through their
     * RuntimeException handlers.
     */
    protected final Camera.Parameters getCameraParameters() {
        return camera.getParameters();
    }

    /**
     * Returns sizes sorted largest area first. It returns null when no camera is open, when the
     * parameters cannot be read, or when the list is null, because the sort throws and is caught.
     */
    @Override
    public List<Camera.Size> getSupportedPreviewSizes2() {
        List<Camera.Size> temp = null;
        try {
            final Camera.Parameters parameters = getCamera().getParameters();
            temp = parameters.getSupportedPreviewSizes();
            Collections.sort(temp, new SizeAreaComparator());
        } catch (final Exception e) {
        }
        return temp;
    }

    /**
     * Sorts only a non-empty list. There is no catch here, so with no camera open the call throws.
     */
    @Override
    public List<Camera.Size> getSupportedPictureSizes2() {
        final Camera.Parameters parameters = getCamera().getParameters();
        final List<Camera.Size> temp = parameters.getSupportedPictureSizes();
        if (temp != null && temp.size() > 0) {
            Collections.sort(temp, new SizeAreaComparator());
        }
        return temp;
    }

    @Override
    public final Camera.Size getPreviewSize2() {
        final Camera.Parameters parameters = getCameraParameters();
        return parameters.getPreviewSize();
    }

    @Override
    public List<String> getSupportedFlashModes2() {
        final Camera.Parameters parameters = getCamera().getParameters();
        return parameters.getSupportedFlashModes();
    }

    @Override
    public List<String> getSupportedFocusModes2() {
        final Camera.Parameters parameters = getCamera().getParameters();
        return parameters.getSupportedFocusModes();
    }

    /**
     * Parameters are read outside the try, so a closed camera throws. A RuntimeException from
     * setParameters, such as for an unsupported mode, is ignored and the old mode stays.
     */
    @Override
    public void setFlashMode(String flashMode) {
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setFlashMode(flashMode);
        try {
            getCamera().setParameters(parameters);
        } catch (final RuntimeException e) {
        }
    }

    @Override
    public void setFocusMode(String focusMode) {
        Camera.Parameters parameters = getCamera().getParameters();
        parameters.setFocusMode(focusMode);
        try {
            getCamera().setParameters(parameters);
        } catch (final RuntimeException e) {
        }
    }

    @Override
    public boolean isZoomSupported2() {
        boolean result = false;
        try {
            result = getCameraParameters().isZoomSupported();
        } catch (final RuntimeException e) {
            Logger.e("isZoomSupported FAIL e : "+e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public int getMaxZoom2() {
        // Returns 1 when the parameters cannot be read.
        int result = 1;
        try {
            result = getCameraParameters().getMaxZoom();
        } catch (final RuntimeException e) {
            Logger.e("getMaxZoom FAIL e : "+e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * A RuntimeException from reading or applying parameters, including with no camera open, is
     * logged and ignored.
     */
    @Override
    public void setZoom(int step) {
        try {
            final Camera.Parameters parameters = getCameraParameters();
            parameters.setZoom(step);
            getCamera().setParameters(parameters);
        } catch (final RuntimeException e) {
            Logger.e("setZoom FAIL e : "+e.getLocalizedMessage());
        }
    }

    /**
     * Forwards to zoomListener when one is set, passing the held camera instead of the argument.
     */
    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
        if (zoomListener != null) {
            zoomListener.onZoomChange(zoomValue, stopped, getCamera());
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Orders sizes largest area first, with nulls last. For example, 1920x1080 (2073600) comes
     * before 1280x720 (921600). Collections.sort is stable, so 1080x1920 and 1920x1080 tie and
     * keep their input order.
     */
    public static final class SizeAreaComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(final Camera.Size a, final Camera.Size b) {
            return compareSizes(a, b);
        }

        public int compareSizes(final Camera.Size a, final Camera.Size b)
        {
            if( a == null && b != null ) {
                return 1;
            } else if( a != null && b == null ) {
                return -1;
            } else if( a == null && b == null ) {
                return 0;
            }
            // this is not an equality test, as for example we don't care if the orientation differs
            int a_area = a.width*a.height;
            int b_area = b.width*b.height;
            if( a_area < b_area ) {
                return 1;
            } else if( a_area > b_area ) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
