/*
 * Drives the camera screens end to end through ProgramStart's launch, frame and idle helpers, with
 * GL capabilities and the device's cameras shadowed. Each test opens an activity, feeds it preview
 * frames, taps or touches, and checks what the user would see or get back. The tests cover shutter
 * readiness, permission handling, and still photos saved to the gallery folder or to a caller's
 * output Uri. They also cover camera switching, video mode, the filter panel and strength slider,
 * pinch zoom, guide lines, a filter kept across a restart, and recording a movie with both its
 * tracks.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.android.gpulumera.ui.FilterSeekBar;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.extern.ActivityExternVideo;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.FloatParamFilter;
import com.elvaren.android.engine.filter.StrengthFilter;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The camera screen as the program's start opens it, on a device with a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlCapsShadow.class, ProgramStart.DeviceCamera.class})
public class CameraScreenTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent, String... refused) {
        return ProgramStart.launch(type, intent, refused);
    }

    private static Intent launcher() {
        // The launcher intent comes from the manifest, so the tests start the screen the way the
        // home screen would.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Idling on the activity's window after the click lets the work the click sets off settle
        // before the caller asserts.
        ProgramStart.idle(activity.getWindow().getDecorView());
    }

    private static boolean isJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // Only the first two bytes are read, the JPEG start-of-image marker FF D8; the &&
            // stops reading after the first mismatch.
            return in.read() == 0xff && in.read() == 0xd8;
        }
    }

    @Test
    public void thePreviewRunsOnceTheCameraFramesReachTheRenderer() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        // The screen opens camera 0 first; theSwitchOpensTheOtherCamera expects 1 after the
        // switch.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        View shutter = activity.findViewById(R.id.btn_shutter);
        // The shutter stays disabled until frames have reached the renderer, so no capture can
        // start before the preview runs.
        assertFalse(shutter.isEnabled());

        ProgramStart.deliverFrames(activity, 2);
        assertTrue(shutter.isEnabled());
    }

    @Test
    public void withThePermissionsHeldThePreviewOpensWithoutARequest() throws Exception {
        // With the permissions granted in advance there is nothing to request, so the camera
        // previews at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityCameraInternal.PERMISSIONS);
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(shadowOf(ProgramStart.DeviceCamera.camera).isPreviewing());
    }

    @Test
    public void aRefusedCameraIsShownAndAskedAgainAndCancelLeaves() throws Exception {
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.nonLocalizedLabel = "Camera";
        // Registering a label for CAMERA gives the permission dialog a name to show in its row;
        // the text assertion below depends on it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(camera);
        // Only CAMERA is refused, so the dialog lists exactly one row, and the camera shadow has
        // opened no camera yet.
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher(), Manifest.permission.CAMERA);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.ly_permissions);
        assertEquals(1, rows.getChildCount());
        assertEquals("Camera", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_name)).getText().toString());
        assertNull(ProgramStart.DeviceCamera.camera);

        // OK: asked again; a new refusal shows the dialog again, a grant opens the camera
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_ok).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        ProgramStart.answer(activity);
        assertTrue(shadowOf(ProgramStart.DeviceCamera.camera).isPreviewing());

        // Cancel (here Back on the dialog) leaves the screen
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityCameraInternal refused = open(ActivityCameraInternal.class, launcher(), Manifest.permission.CAMERA);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void theShutterSavesAJpegInTheGalleryFolder() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        ProgramStart.deliverFrames(activity, 2);
        tap(activity, R.id.btn_shutter);

        // Photos land in DCIM/Camera of public external storage; exactly one file there shows that
        // the single tap saved a single picture.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(isJpeg(saved[0]));
        // The internal camera stays open after a shot, unlike ActivityCameraExtern, which finishes
        // once it has answered its caller.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anImageCaptureRequestGetsThePhotoAtItsOutputUri() throws Exception {
        // The caller's provider hands out its file at the Uri.
        Uri uri = Uri.parse("content://com.example.caller.files/shot.jpg");
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
        // registerOutputStream makes the shadow content resolver hand out a stream into the cache
        // file when the screen opens the Uri, so the test can read back what was written.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, new FileOutputStream(output));
        Intent request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ActivityCameraExtern activity = open(ActivityCameraExtern.class, request);
        ProgramStart.deliverFrames(activity, 2);
        tap(activity, R.id.btn_shutter);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(uri, shadowOf(activity).getResultIntent().getData());
        assertTrue(isJpeg(output));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSwitchOpensTheOtherCamera() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        ProgramStart.deliverFrames(activity, 2);
        tap(activity, R.id.btn_switch_camera);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Switching restarts the preview, so the shutter is disabled again until the new camera's
        // frames arrive.
        assertFalse(activity.findViewById(R.id.btn_shutter).isEnabled());
        ProgramStart.deliverFrames(activity, 2);
        assertTrue(activity.findViewById(R.id.btn_shutter).isEnabled());
    }

    @Test
    public void aVideoCaptureRequestStartsInVideoMode() throws Exception {
        // The extra alone, on an intent with no action, puts the external camera into video mode:
        // Rec shows and the shutter hides.
        ActivityCameraExtern activity = open(ActivityCameraExtern.class, new Intent().putExtra("isVideoCaptureIntent", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_shutter).getVisibility());

        // The photo-mode button reverses the two visibilities.
        tap(activity, R.id.btn_mode_camera);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_record).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_shutter).getVisibility());
    }

    // Builds a bare filter with only an id, a category and a premium flag set; every other field
    // keeps FilterVo's defaults.
    private static FilterVo filter(String id, int category, boolean premium) {
        FilterVo filter = new FilterVo();
        filter.setId(id);
        filter.setCategory(category);
        filter.setPremium(premium);
        return filter;
    }

    private static float shownY(View panel, int margin) {
        // Expected top of the shown panel is the screen height minus the margin below it, minus
        // its own height, minus the filter_down_margin_bottom dimension converted by
        // DisplayHelper. For example, screen 800, margin 100, height 120 and dimension 20 give
        // 560.
        return AppConfig.screenSize.y - margin - panel.getHeight() - DisplayHelper.getInstance(panel.getContext()).dimenIdToJpPx(R.dimen.filter_down_margin_bottom);
    }

    private static void select(ActivityCameraInternal activity, FilterVo filter) {
        activity.onFilterSelected(filter, null);
        // Idling the main looper for 400 ms runs anything the selection posted with a delay up to
        // that long, so the panel has settled before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void theFilterDownPanelShowsAboveTheBottomBarForAnUnlockedFilterOtherThanTheOriginal() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        View panel = activity.findViewById(R.id.filter_down);
        // Confirms that AppConfig.bottomBarHeight matches the laid-out bar, since shownY takes
        // that value as the panel's margin.
        assertEquals(activity.findViewById(R.id.layout_bottom_bar).getHeight(), AppConfig.bottomBarHeight);

        select(activity, filter("Champagne", 0, false));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A delta of 0.5 px absorbs rounding between float view positions and whole-pixel
        // dimensions.
        assertEquals(shownY(panel, AppConfig.bottomBarHeight), panel.getY(), 0.5f);

        // A premium filter hides the panel even though it is in the same category as Champagne.
        select(activity, filter("Vampire", 0, true));
        assertEquals(View.GONE, panel.getVisibility());

        // Category -1 lifts the panel higher, by the filter_down_alternate_margin dimension on top
        // of the bar height.
        select(activity, filter("Store", -1, false));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(shownY(panel, AppConfig.bottomBarHeight + activity.getResources().getDimensionPixelSize(R.dimen.filter_down_alternate_margin)), panel.getY(), 0.5f);

        // The filter with id Original hides the panel, though it is neither premium nor in another
        // category.
        select(activity, filter("Original", 0, false));
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Builds a two-finger event centred on x 160, y 235, with the fingers placed symmetrically;
    // e.g. spread 20 puts them at x 140 and 180, 40 px apart.
    private static MotionEvent touch(int action, float spread) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            at[i].x = 160 + (i == 0 ? -spread : spread);
            at[i].y = 235;
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, then
        // device id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingTwoFingersZoomsTheCameraAndShowsTheZoomFrame() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        Camera camera = ProgramStart.DeviceCamera.camera;
        Camera.Parameters parameters = camera.getParameters();
        // The zoom parameters go onto the camera before any pinch, so the screen sees zoom as
        // supported with levels up to 10.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        camera.setParameters(parameters);

        View preview = activity.findViewById(R.id.layout_preview);
        // The second pointer goes down at index 1, shifted into the action's pointer-index bits,
        // with the fingers starting 40 px apart.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
        // Eight moves widen the gap from 60 to 200 px, a steadily growing spread that must raise
        // the zoom above 0.
        for (int spread = 30; spread <= 100; spread += 10) {
            preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, spread));
        }
        assertTrue(camera.getParameters().getZoom() > 0);
        assertEquals(ZoomView.ZOOM_ING, ((ZoomView) activity.findViewById(R.id.zoom_view)).getZoomMode());

        // Lifting the second finger ends the gesture and puts the zoom frame back in its idle
        // mode.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        assertEquals(ZoomView.ZOOM_NON, ((ZoomView) activity.findViewById(R.id.zoom_view)).getZoomMode());
    }

    @Test
    public void theGridButtonTogglesTheGuideLines() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        View guides = activity.findViewById(R.id.guide_view);
        tap(activity, R.id.btn_guide);
        assertEquals(View.VISIBLE, guides.getVisibility());
        tap(activity, R.id.btn_guide);
        assertEquals(View.GONE, guides.getVisibility());
    }

    /** The strength that the preview's filter gets: the value of its last pass, a StrengthFilter. */
    private static float previewStrength(Activity activity) throws Exception {
        ProgramStart.deliverFrames(activity, 2);
        // The preview's renderer view is the first child of layout_preview, and its shader holds
        // the filter passes.
        Filter shader = ((GLTextureAll) ((ViewGroup) activity.findViewById(R.id.layout_preview)).getChildAt(0)).getShader();
        // passes and values are private, so reflection reads them; renaming either field breaks
        // this helper at run time, not at compile time.
        Field passes = Filter.class.getDeclaredField("passes");
        Field values = FloatParamFilter.class.getDeclaredField("values");
        passes.setAccessible(true);
        values.setAccessible(true);
        List<?> list = (List<?>) passes.get(shader);
        // Reads the first float of the last pass's values; the cast requires that pass to be a
        // StrengthFilter. Strength 70 on the filter reads here as 0.7.
        return ((float[]) values.get((StrengthFilter) list.get(list.size() - 1)))[0];
    }

    @Test
    public void theSliderShowsTheFilterStrengthAndMovingItSetsTheStrengthOfThePreviewFilter() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        // Index 1 of category 0 is taken to be Champagne, which the restart test confirms by id.
        FilterVo champagne = FilterManager.getInstance(activity).getFilters(0).get(1);
        champagne.setStrength(70);
        activity.selectFilter(champagne);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        FilterSeekBar slider = activity.findViewById(R.id.sb_filter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_down).getVisibility());
        // FilterVo strength runs 0 to 100 while the slider and shader use 0 to 1, so 70 reads as
        // 0.7.
        assertEquals(0.7, slider.getNormalizedThumbValue(), 0.01);
        assertEquals(0.7f, previewStrength(activity), 0.01f);

        // A single ACTION_DOWN, with no move or up, is enough to set the strength; a quarter of
        // the width maps to 25 on the 0 to 100 scale.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 4f, 5, 0));
        assertEquals(25, champagne.getStrength());
        assertEquals(0.25f, previewStrength(activity), 0.01f);
    }

    @Test
    public void afterARestartTheSavedFilterFiltersThePreview() throws Exception {
        ActivityCameraInternal first = open(ActivityCameraInternal.class, launcher());
        FilterVo champagne = FilterManager.getInstance(first).getFilters(0).get(1);
        champagne.setStrength(40);
        first.selectFilter(champagne);
        // Finishing the first screen before opening a new one means the second launch has to pick
        // up the saved filter and its strength.
        first.finish();

        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        assertEquals("Champagne", ((FilterVo) activity.getCurrentFilter()).getId());
        assertEquals(0.4f, previewStrength(activity), 0.01f);
    }

    /**
     * The device's H.264 encoder passes whole frames on, and its microphone hums 0x1234 in real
     * time; from video mode Rec starts, pauses and resumes the recording and a long press stops it.
     */
    private static void record(ActivityCameraInternal activity) throws Exception {
        // The shadow encoder copies each input buffer straight to output, so raw frame bytes end
        // up in the movie where assertMovie finds them; 1 << 21, i.e. 2 MiB, sizes both buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Fills each 16-bit sample with 0x1234 in native byte order; on a little-endian
                // machine that is 34 12, the pattern assertMovie looks for.
                for (int i = 0; i + 1 < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) 0x1234);
                try {
                    // Sleeping as long as the samples would last at 44.1 kHz, 16-bit, one channel
                    // keeps the audio in real time; e.g. 4410 bytes are 2205 samples, 50 ms.
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        android.widget.TextView rec = activity.findViewById(R.id.btn_record);
        ProgramStart.deliverFrames(activity, 2);
        // Each tap toggles recording, and the labels prove the cycle: start shows Pause, then
        // Resume, then Pause again. The three frames after each tap give the recorder video to
        // write.
        for (String label : new String[]{"Pause", "Resume", "Pause"}) {
            tap(activity, R.id.btn_record);
            ProgramStart.deliverFrames(activity, 3);
            assertEquals(label, rec.getText().toString());
        }
        rec.performLongClick();
        // Waits at most 200 × 20 ms, about 4 s, for the recording to end, stopping early once the
        // activity finishes (as the external camera does) or the media scanner has been given a
        // saved file.
        for (int i = 0; i < 200 && !activity.isFinishing() && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(20);
            ProgramStart.idle(activity.getWindow().getDecorView());
        }
        assertEquals("Rec", rec.getText().toString());
        // the screen is left, as after its finish
        new android.app.Instrumentation().callActivityOnPause(activity);
        ProgramStart.idle(activity.getWindow().getDecorView());
    }

    /** Both tracks reach the movie: the frames (GL's zeros) and the hum. */
    private static void assertMovie(File movie) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so byte patterns can be searched for as
        // strings.
        String bytes = new String(Files.readAllBytes(movie.toPath()), StandardCharsets.ISO_8859_1);
        // A run of 960 × 720 = 691200 NUL chars must appear, passed through unchanged by the
        // copying encoder.
        assertTrue(bytes.contains(new String(new char[960 * 720])));
        // Two hum samples in little-endian order: 34 12 34 12.
        assertTrue(bytes.contains("\u0034\u0012\u0034\u0012"));
    }

    @Test
    public void inVideoModeRecPausesResumesAndStopsAMovieIntoTheGalleryFolder() throws Exception {
        ActivityCameraInternal activity = open(ActivityCameraInternal.class, launcher());
        tap(activity, R.id.btn_mode_video);
        record(activity);

        // The first path handed to the media scanner is taken to be the movie.
        File movie = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(AppConfig.saveFolder(activity), movie.getParentFile());
        assertTrue(movie.getName().endsWith(".mp4"));
        assertMovie(movie);
    }

    @Test
    public void aVideoCaptureRequestGetsTheMovieAtItsOutputUri() throws Exception {
        Uri uri = Uri.parse("content://com.example.caller.files/clip.mp4");
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, new FileOutputStream(output));
        ActivityExternVideo request = open(ActivityExternVideo.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri));
        // The external video activity starts the camera for a result rather than recording itself;
        // the test opens that started intent as ActivityCameraExtern.
        Intent camera = shadowOf(request).getNextStartedActivityForResult().intent;
        ActivityCameraExtern activity = open(ActivityCameraExtern.class, camera);
        record(activity);

        assertTrue(activity.isFinishing());
        // Robolectric does not route results between activities, so the camera's result is handed
        // back to the request by hand.
        shadowOf(request).receiveResult(camera, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        assertEquals(uri, shadowOf(request).getResultIntent().getData());
        // Once the camera has answered, the request passes the same Uri on and finishes too.
        assertTrue(request.isFinishing());
        assertMovie(output);
    }
}
