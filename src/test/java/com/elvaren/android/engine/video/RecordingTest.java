package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.elvaren.android.engine.ogles.SurfaceTextureInput;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.CameraPreviewRenderer;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.base.helper.WeakHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording from the camera screen's engine: a GLTextureAll in video mode, started, paused,
 * resumed and stopped as the screen does it. The test plays the device: the surface, the camera
 * frames and a microphone that hums a constant sample in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final short HUM = 0x1234;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Integer> messages = new CopyOnWriteArrayList<Integer>();
    /** The recorder's handler holds its callback weakly: the test keeps it, as a screen does. */
    private final WeakHandler.HandlerCallback recorder = msg -> messages.add(msg.what);
    private GLTextureAll view;

    @Before
    public void openTheScreenInVideoMode() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // the device's H.264 encoder takes a whole 48x64 frame
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, HUM);
                try {
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLTextureAll(activity);
        activity.setContentView(view);
        CameraPreview preview = new CameraPreview(activity, view, 0);
        preview.setActNHandler(activity, new WeakHandler(recorder));
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        preview.surfaceCreated(holder);
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(1, 36, 64);
        frame();
        view.setPreviewMode(CameraPreviewRenderer.SourceType.VIDEO);
        frame();
    }

    @After
    public void closeTheScreen() throws Exception {
        view.setPreviewMode(CameraPreviewRenderer.SourceType.STILL_IMAGE);
        frame();
        view.glThread.quit();
        CodecConstants.USE_MEDIA_ENCODER = true;
        CodecConstants.REC_TIME_SEC = 10;
    }

    @Test
    public void recordsPausesResumesAndStopsThroughTheHardwareEncoders() throws Exception {
        File movie = record();
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(5890, 5891, 5880, 6040, 6041, 5881, 5882, 5883, 5885)));
        // Robolectric's codecs pass their input on: the four unpaused frames (48x64 I420 of GL's
        // zeros) and the hum, each in its track's samples.
        assertEquals(4 * 48 * 64 * 3 / 2, zeros(movie));
        assertTrue(new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1).contains("\u0034\u0012\u0034\u0012"));
    }

    @Test
    public void recordsThroughTheSoftwareMuxer() throws Exception {
        CodecConstants.USE_MEDIA_ENCODER = false;
        File movie = record();
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(5890, 5891, 6040, 6041, 5883, 5885)));
        String text = new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("avc1") && text.contains("mp4a"));
    }

    @Test
    public void stopsByItselfAfterTheRecordingTime() throws Exception {
        CodecConstants.REC_TIME_SEC = 1;
        CaptureOption option = new CaptureOption();
        option.outputPath = new File(tmp.getRoot(), "second.mp4").getPath();
        option.outputRect = new Rect(0, 0, 48, 64);
        assertTrue(view.startRecording(option, false));
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100 && !messages.contains(5885); i++) frame();
        assertTrue(messages.contains(5885));
        // a second of frames, at most FPS of them
        int frames = zeros(new File(option.outputPath)) / (48 * 64 * 3 / 2);
        assertTrue(frames + " frames", frames >= 5 && frames <= CodecConstants.FPS);
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    /**
     * Frames until the recording runs (two where the encoders start at once), one more; a tap, frames until the pause
     * holds, one more paused; a tap, frames until the resume, one more recorded; then the stop.
     */
    private File record() throws Exception {
        CaptureOption option = new CaptureOption();
        option.outputPath = new File(tmp.getRoot(), "movie.mp4").getPath();
        option.outputRect = new Rect(0, 0, 48, 64);
        assertTrue(view.startRecording(option, false));
        framesUntil(5891);
        frame();
        view.stopRecording();
        framesUntil(6040);
        frame();
        view.stopRecording();
        framesUntil(6041);
        frame();
        view.renderToTarget(FrameListener.FINISH);
        await(5885);
        return new File(option.outputPath);
    }

    /** Frames until the recorder sends this message: it handles each tap at its next frame, on its own thread. */
    private void framesUntil(int message) throws InterruptedException {
        for (int i = 0; i < 300 && !messages.contains(message); i++) {
            frame();
        }
    }

    /** Lets the recorder's threads work until it sends this message (the encoders may start slowly on a busy machine). */
    private void await(int message) throws InterruptedException {
        for (int i = 0; i < 750 && !messages.contains(message); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int zeros(File movie) throws Exception {
        int zeros = 0;
        for (byte b : Files.readAllBytes(movie.toPath())) if (b == 0) zeros++;
        return zeros;
    }

    private void frame() throws InterruptedException {
        ((SurfaceTextureInput) ReflectionHelpers.getField(((com.elvaren.android.engine.video.ogles.GlSurfaceView) view).renderer, "inputTexture")).onFrameAvailable(null);
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            view.queueEvent(done::countDown);
            assertTrue(done.await(2, TimeUnit.SECONDS));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
