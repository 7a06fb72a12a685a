/*
 * Checks CameraController against two shadow cameras: the back camera at id 0 with orientation 90,
 * and the front camera at id 1 with orientation 270. One test opens the front camera, switches to
 * the back, sets a zoom and releases the camera. The other checks that preview sizes come back
 * sorted by width, largest first.
 */
package com.elvaren.android.engine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    @Before
    public void twoCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void opensSwitchesZoomsAndReleases() {
        CameraController controller = CameraFactory.create(RuntimeEnvironment.getApplication());
        controller.openCamera(1);
        assertTrue(controller.isCameraOpen());
        assertTrue(controller.isFaceCamera());
        // For the front camera with orientation 270, the mirrored rotation is 90 and the display
        // rotation is 270.
        assertEquals(90, controller.getMirroredCameraRotation());
        assertEquals(270, controller.getCameraDisplayRotation());

        Camera front = controller.getCamera();
        controller.openCamera(0);
        // Opening another id releases the camera that was held before.
        assertTrue(shadowOf(front).isReleased());
        assertFalse(controller.isFaceCamera());
        assertEquals(0, controller.getCameraId());
        // The back camera, with orientation 90, also gives a mirrored rotation of 90.
        assertEquals(90, controller.getMirroredCameraRotation());

        Camera.Parameters parameters = controller.getCamera().getParameters();
        // Zoom support and a maximum of 10 are written into the camera's parameters first, so a
        // zoom of 4 is within range.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        controller.getCamera().setParameters(parameters);
        controller.setZoom(4);
        // The zoom is read back from the camera's own parameters, so setZoom must have applied it
        // to the camera.
        assertEquals(4, controller.getCamera().getParameters().getZoom());

        controller.releaseCamera();
        assertFalse(controller.isCameraOpen());
    }

    @Test
    public void previewSizesComeLargestFirst() {
        CameraController controller = CameraFactory.create(RuntimeEnvironment.getApplication());
        controller.openCamera(0);
        Camera.Parameters parameters = controller.getCamera().getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        // Sizes are added in the order 640, 1920, 1280, so the result must be sorted rather than
        // kept in insertion order.
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        controller.getCamera().setParameters(parameters);

        List<Camera.Size> sizes = controller.getSupportedPreviewSizes2();
        assertEquals(1920, sizes.get(0).width);
        assertEquals(1280, sizes.get(1).width);
        assertEquals(640, sizes.get(2).width);
    }
}
