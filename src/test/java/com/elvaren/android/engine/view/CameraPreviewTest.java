/*
 * Runs a GLTextureAll driven by a CameraPreview inside a Robolectric activity, against two shadow
 * cameras: a back camera at 90 degrees and a front camera at 270. Setup hands the view and then
 * the preview the same holder and emits a 36x64 surface. frame() stands in for the camera: it
 * signals the input texture, then waits out the GL thread and the main looper. The preview's
 * messages are gathered in messages through a WeakHandler. Teardown clears the static face
 * detection flag and quits the GL thread.
 */
package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.filter.FilterManager;
import com.elvaren.android.engine.ogles.SurfaceTextureInput;
import com.elvaren.base.helper.WeakHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera screen's engine as it joins it: a GLTextureAll in an activity, driven by a
 * CameraPreview. The test plays the device: it hands out the surface and delivers camera frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCapsShadow.class)
public class CameraPreviewTest {
    /**
     * The what of each message the preview sends, in the order received.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    // Held here: the WeakHandler keeps its callback only weakly.
    private final WeakHandler.HandlerCallback record = msg -> messages.add(msg.what);
    private GLTextureAll view;
    private CameraPreview preview;

    @Before
    public void openTheScreen() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLTextureAll(activity);
        activity.setContentView(view);
        // Camera id 0, the back camera, as getLastOpenedCameraId later confirms.
        preview = new CameraPreview(activity, view, 0);
        preview.setActNHandler(activity, new WeakHandler(record));

        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        preview.surfaceCreated(holder);
        // Format 1, width 36, height 64: the sizes the captured bitmaps later report.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(1, 36, 64);
    }

    @After
    public void closeTheScreen() {
        // A static flag, reset so that face detection does not carry over to the next test.
        AppConfig.faceDetectionEnabled = false;
        // Stops the GL thread so it does not outlive the test.
        view.glThread.quit();
    }

    private Camera camera() {
        // The preview's current camera, read from its helper; it changes after openCamera.
        return preview.mCameraHelper.getCamera();
    }

    private void frame() throws InterruptedException {
        ((SurfaceTextureInput) ReflectionHelpers.getField(view.renderer, "inputTexture")).onFrameAvailable(null);
        idleGlThread();
    }

    private void idleGlThread() throws InterruptedException {
        // Three round trips on the GL thread: each queued event runs after work queued before it,
        // and a 2 s wait fails the test if the thread hangs. Idling the main looper then delivers
        // what the GL thread posted.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            view.queueEvent(done::countDown);
            assertTrue(done.await(2, TimeUnit.SECONDS));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCameraThroughAFilter() throws Exception {
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(view.isPreviewing2());

        // Any message codes received up to then must include the four checked below, in any order.
        Filter filter = FilterManager.getInstance().applyFilter(view.getContext(), 1, "Picaso", new FilterChain(), false);
        view.setShader(filter);
        frame();
        frame();
        assertEquals(filter, view.getShader());
        // The filter was built and sized on the GL thread when a camera frame was drawn.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(filter, "frames")).size());
        assertTrue(messages.containsAll(java.util.Arrays.asList(5858, 5859, 6030, 807)));

        // Switching to camera 1 must reopen the camera and start its preview again.
        preview.openCamera(1);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void takesJpegAndSilentPhotos() throws Exception {
        final List<Object> taken = new ArrayList<Object>();
        // The shadow camera calls back before capture returns, as the immediate get(0) shows.
        preview.capture(null, (data, camera) -> taken.add(data));
        assertNotNull(taken.get(0));

        // A frame is drawn first so that the silent captures have an image to read.
        frame();
        final Bitmap[] shots = new Bitmap[4];
        CameraPreview.CaptureListener listener = new CameraPreview.CaptureListener() {
            public boolean onCaptured(Bitmap bitmap, Bitmap previewBitmap) {
                shots[0] = bitmap;
                shots[1] = previewBitmap;
                return true;
            }

            public boolean onCollCaptured(Bitmap bitmap, Bitmap previewBitmap) {
                shots[2] = bitmap;
                shots[3] = previewBitmap;
                return true;
            }
        };
        // Both silent captures run on the GL thread; two idle rounds let them finish and post
        // their results.
        preview.captureMuteMode(listener, true, 0, false, false);
        preview.captureMuteModeColl(listener, 0, false, false);
        idleGlThread();
        idleGlThread();

        // The full bitmap is 36 wide and the preview 64 high; the collage capture gives no full
        // bitmap, only its preview.
        assertEquals(36, shots[0].getWidth());
        assertEquals(64, shots[1].getHeight());
        assertNull(shots[2]);
        assertEquals(36, shots[3].getWidth());
    }

    @Test
    public void forwardsDetectedFaces() throws Exception {
        AppConfig.faceDetectionEnabled = true;
        // Face detection is on and the front camera is open when its parameters are set.
        preview.openCamera(1);
        Camera.Parameters parameters = camera().getParameters();
        // Advertises a hardware limit of four faces in the camera's parameters.
        parameters.set("max-num-detected-faces-hw", "4");
        camera().setParameters(parameters);
        final List<Camera.Face[]> seen = new ArrayList<Camera.Face[]>();
        view.setOnFaceDetectionListener(seen::add);

        frame();
        frame();
        Camera.Face[] faces = {new Camera.Face()};
        // The listener the preview registered on the camera, read from its field and called the
        // way the camera would call it.
        Camera.FaceDetectionListener cameraListener = ReflectionHelpers.getField(camera(), "mFaceListener");
        cameraListener.onFaceDetection(faces, camera());

        assertTrue(AppConfig.faceDetectionActive);
        // The view's listener gets the very array the camera reported.
        assertEquals(faces, seen.get(0));
    }
}
