/*
 * The camera screen lays out its controls, then asks for camera, microphone and storage
 * permissions; only once they are held does it build the GL preview, so glView and cameraPreview
 * stay null until then and most actions check for that. Photos are read from the filtered frame on
 * screen and written to the gallery folder or the caller's Uri. Video recording is driven by
 * messages from the renderer, which arrive through the WeakHandler built on the messages callback;
 * previewRunning and videoPath record how far that has got. The filter strip, the filter settings
 * panel and the sticker panel all feed selectFilter or sit over the preview, and handleBackPress
 * asks them in turn before the app wall.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.settings.ActivitySettings;
import com.cysavan.android.gpulumera.camera.settings.CameraModes;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.ui.FilterAdapter;
import com.elvaren.android.filter.ui.FilterPagerAdapter;
import com.elvaren.android.filter.ui.FilterSettingFragment;
import com.elvaren.android.filter.ui.FilterStoreAdapter;
import com.elvaren.android.engine.view.CameraPreview;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.recorder.Rotation;
import com.elvaren.android.engine.view.CameraPreviewRenderer;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.server.StickerTokenManager;
import com.elvaren.android.server.TokenCallback;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.RippleClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The launcher: the camera screen. It shows its layout and asks for the camera, microphone and
 * storage permissions that the camera and the video recorder need. Once they are granted it shows
 * the live preview (GLTextureAll driven by CameraPreview) and takes photos through the current
 * filter. Started for MediaStore.ACTION_IMAGE_CAPTURE (as ActivityCameraExtern) it writes the photo
 * to the caller's EXTRA_OUTPUT and returns RESULT_OK; with "isVideoCaptureIntent" it starts in
 * video mode and returns the recorded movie the same way (to AppConfig.saveUri).
 */
public class ActivityCameraInternal extends BaseActivity {
    /**
     * Both onPermissionGranted and onPermissionsResult ignore every other request code, so
     * permission requests from the base class or other screens never start this camera.
     */
    protected static final int REQUEST_PERMISSIONS = 13;
    /**
     * The refusal dialog lists refused permissions in this order, after checking each one again.
     */
    protected static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** The renderer's message once the camera's frames reach it (see CameraPreviewRenderer.onReady). */
    private static final int MSG_PREVIEW_STARTED = 807;

    /**
     * Stays null until the permissions are held; onPermissionGranted also uses it as its "already
     * started" flag, because onResume calls that method on every resume.
     */
    private GLTextureAll glView;
    private CameraPreview cameraPreview;
    private ZoomView zoomView;
    private GuideOverlayView guideView;
    private View shutterButton;
    private View recordButton;
    private OrientationMonitor orientationMonitor;
    private TintManager tintManager;
    private FilterFragment filterFragment;

    /**
     * Defaults to photo mode; initCameraScreen switches both this and source to video when the
     * intent carries "isVideoCaptureIntent".
     */
    private CameraModes.Mode mode = CameraModes.Mode.CAMERA;
    private Source source = Source.PHOTO_FROM_CAMERA;
    /**
     * True only for MediaStore.ACTION_IMAGE_CAPTURE; savePhoto then returns the photo's Uri and
     * finishes instead of staying on the camera.
     */
    private boolean imageCaptureIntent;
    /**
     * The caller's EXTRA_OUTPUT; when it is null the photo goes to a new file in the gallery
     * folder.
     */
    private Uri outputUri;
    /**
     * Always held between 0 and the camera's maximum by setZoom, and reset to 0 when the camera
     * switches, since the new camera starts unzoomed.
     */
    private int zoomLevel;
    /**
     * Toggled between 0 and 1 only; 0 also hides the guide overlay.
     */
    private int guidelines;
    /** The filter strip's selection: a FilterVo, and the id of a filter still being prepared. */
    private Object currentFilter;
    private Integer pendingFilterId;

    /**
     * The shutter is disabled by switchCamera and takePhoto, and the renderer's started message
     * turns it back on once frames flow. Every message, that one included, then goes to
     * onVideoMessage, which also marks the preview as running.
     */
    private final WeakHandler.HandlerCallback messages = new WeakHandler.HandlerCallback() {
        @Override
        public void onMessage(Message msg) {
            if (msg.what == MSG_PREVIEW_STARTED) {
                shutterButton.setEnabled(true);
            }
            onVideoMessage(msg.what);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come first: initCameraScreen and the click listeners below look
        // their views up in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        initCameraScreen();

        // settings button
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityCameraInternal.this, ActivitySettings.class));
            }
        });

        // album button
        findViewById(R.id.btn_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityCameraInternal.this, ActivityAlbum.class));
            }
        });
        // Runs after initCameraScreen, so the mode, buttons and filter strip exist before a
        // granted result can build the preview and reapply a filter.
        checkPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        initStickers();
    }

    // ----------- STICKERS: the shop token and the catalogue at start, the sticker panel over the preview

    private StickerFragment stickerFragment;

    /** The sticker catalogue loads once the shop token is known (without one, only the offline lists). */
    private void initStickers() {
        // The application context is captured because the token callback can arrive after this
        // activity has gone.
        final Context app = getApplicationContext();
        // Both outcomes call StickerLoader.init in the same way, so the catalogue loads whether or
        // not a token is obtained.
        StickerTokenManager.requestToken(app, app.getSharedPreferences(LayoutSizes.tag, MODE_PRIVATE), new TokenCallback() {
            @Override
            public void onToken(String token) {
                StickerLoader.init(app, null, null, null);
            }

            @Override
            public void onError(String errorMsg) {
                StickerLoader.init(app, null, null, null);
            }
        });
        findViewById(R.id.btn_sticker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStickerPanel();
            }
        });
    }

    /** Opens the sticker panel (strip, grid sheet, store) with its canvas over layout_preview. */
    void showStickerPanel() {
        // The sticker button hides while the panel is open and comes back through onPanelDone.
        final View button = findViewById(R.id.btn_sticker);
        button.setVisibility(View.GONE);
        // A panel already attached is only shown again, keeping its state rather than building a
        // second fragment.
        if (stickerFragment != null && stickerFragment.isAdded()) {
            stickerFragment.setPanelVisible(true);
            return;
        }
        // A bottomHeight of 0 means the shared layout sizes were never set up, and the panel sizes
        // itself from them, so the defaults are filled in first.
        if (LayoutSizes.bottomHeight == 0) {
            DisplayHelper.getInstance(this).configureDefaultSizes(R.dimen.di_12, R.dimen.di_10, R.drawable.pic_btn_w, R.dimen.di_btn_camera_circle_size);
        }
        // The panel's canvas takes the preview's size as it is at the time of the tap, when the
        // layout has already been measured.
        final View preview = findViewById(R.id.layout_preview);
        stickerFragment = new StickerFragment();
        stickerFragment.setup(StickerLoader.displayStickers, preview.getWidth(), preview.getHeight(), new StickerFragment.PanelListener() {
            @Override
            public void onPanelDone() {
                button.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAlphaOpened() {
            }

            @Override
            public void onPieceTouched() {
            }
        }, preview, StickerFragment.EntryPoint.CAMERA);
        stickerFragment.setTintManager(tintManager);
        // commitAllowingStateLoss lets the panel open even if the activity state has already been
        // saved, at the cost of the transaction not surviving a restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_sticker, stickerFragment, StickerFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /** Back goes to the sticker panel while its bar shows. */
    private boolean stickerBackPress() {
        // Back is consumed only while the panel's bottom bar shows; otherwise the next handler in
        // handleBackPress gets it.
        if (stickerFragment != null && stickerFragment.isAdded() && stickerFragment.isBottomVisible()) {
            stickerFragment.onBackPressed();
            return true;
        }
        return false;
    }

    // Ads: the full-screen native ad over the camera once at launch, with the ad MainApplication
    // preloaded for it; the app wall at the first back press, before the camera is left.
    private boolean appWallShown;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null savedInstanceState keeps the ad from showing again after a recreation, and the
        // ACTION_MAIN check keeps it off capture requests from other apps.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startActivity(new android.content.Intent(this, com.elvaren.android.ad.ActivityAbMobNativeAd.class)
                    .putExtra("adId", getString(R.string.admob_native_ad_unit_id)));
        }
    }

    /**
     * The first Back is consumed to load the app wall; every later one returns false, so the base
     * activity handles it and the screen can close.
     */
    private boolean appWallBackPress() {
        if (appWallShown) {
            return false;
        }
        appWallShown = true;
        com.elvaren.android.ad.AdManager.getInstance().loadAppWall(this);
        return true;
    }

    public enum Source {
        PHOTO_FROM_CAMERA, VIDEO_FROM_CAMERA
    }

    private void initCameraScreen() {
        Intent intent = getIntent();
        // Only this exact action counts as a photo request; the video request is told apart by the
        // boolean extra read below.
        imageCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        if (imageCaptureIntent) {
            outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }
        tintManager = new TintManager(this);
        if (intent.getBooleanExtra("isVideoCaptureIntent", false)) {
            source = Source.VIDEO_FROM_CAMERA;
            mode = CameraModes.Mode.VIDEO;
        }

        zoomView = (ZoomView) findViewById(R.id.zoom_view);
        guideView = (GuideOverlayView) findViewById(R.id.guide_view);
        shutterButton = findViewById(R.id.btn_shutter);
        recordButton = findViewById(R.id.btn_record);
        // One shared listener sends every control's id to onButtonClick.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(view.getId());
            }
        };
        for (int id : new int[]{R.id.btn_switch_camera, R.id.btn_guide, R.id.btn_shutter, R.id.btn_record,
                R.id.btn_mode_camera, R.id.btn_mode_beauty, R.id.btn_mode_video}) {
            findViewById(id).setOnClickListener(clicks);
        }
        // While nothing is recording, stopRecording returns false, the long press is not consumed,
        // and its release still counts as a tap on Rec.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return stopRecording();
            }
        });
        // Refreshed on every layout pass, so AppConfig.bottomBarHeight follows the bar's current
        // height.
        findViewById(R.id.layout_bottom_bar).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                AppConfig.bottomBarHeight = v.getHeight();
            }
        });
        // Each scale event moves the zoom by exactly one step, whatever the size of the pinch: a
        // factor of 1.03 gives +1, 0.97 gives -1, and setZoom clamps the result.
        final ScaleGestureDetector zoomGesture = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoomLevel + (detector.getScaleFactor() > 1 ? 1 : -1));
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Hides the zoom indicator once the fingers lift.
                zoomView.setZoomMode(ZoomView.ZOOM_NON);
                zoomView.invalidate();
            }
        });
        findViewById(R.id.layout_preview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches on the preview go only to the pinch detector; there is no tap-to-focus
                // here.
                return zoomGesture.onTouchEvent(event);
            }
        });

        // The try block below also covers a camera that is not open yet: a null cameraPreview
        // throws NullPointerException, a RuntimeException, so the error is only logged.
        orientationMonitor = new OrientationMonitor((SensorManager) getSystemService(SENSOR_SERVICE));
        orientationMonitor.setListener(new OrientationMonitor.OrientationListener() {
            @Override
            public void onOrientationChanged() {
                // The scene changed: continuous focus takes over again from a focus locked before.
                try {
                    cameraPreview.getCameraController().getCamera().cancelAutoFocus();
                } catch (RuntimeException e) {
                    Logger.e("cancelAutoFocus " + e.getLocalizedMessage());
                }
            }
        });

        // setMode below needs tintManager, both buttons and orientationMonitor to be set already,
        // and initFilterStrip needs filterFragment, which onFilterSelected updates.
        filterFragment = new FilterFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.layout_filter_panel, filterFragment).commit();
        // applyPreviewMode inside does nothing yet, because glView is still null.
        setMode(mode);
        initFilterStrip();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // Returns early once glView exists, so repeated grants and resumes never build a second
        // preview.
        if (requestCode != REQUEST_PERMISSIONS || glView != null) {
            return;
        }
        // The camera opens when the window hands the view its surface (CameraPreview.surfaceCreated).
        glView = new GLTextureAll(this);
        cameraPreview = new CameraPreview(this, glView, Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraPreview.setActNHandler(this, new WeakHandler(messages));
        ((ViewGroup) findViewById(R.id.layout_preview)).addView(glView);
        // A locked filter that the store only highlighted is not applied: the kept one stays.
        if (filterManager.getSelectedFilter() != null && filterManager.getSelectedFilter().isLocked()) {
            filterManager.restoreSelection();
        }
        // A filter chosen before the preview existed got no shader, because onFilterSelected skips
        // setShader while glView is null; selecting it again now attaches it.
        if (filterManager.getSelectedFilter() != null) {
            selectFilter(filterManager.getSelectedFilter());
        }
    }

    private PermissionDialog permissionDialog;

    /** A refusal shows the refused permissions: OK asks for them again, cancel or Back leaves the screen. */
    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> permissionsCanceledAndNeverAskAgain, boolean isAppSettingStart) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // The refused list comes from fresh checks of PERMISSIONS, not from the lists passed in,
        // so it reflects what is really missing now.
        ArrayList<String> refused = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // android.permission.CAMERA becomes CAMERA, as BaseFragment2 shows it.
                refused.add(permission.substring(permission.lastIndexOf(".") + 1));
            }
        }
        // When the OK check finds a permission still missing, checkPermissions issues a new
        // request whose result comes back here; cancel closes the camera.
        permissionDialog = new PermissionDialog(this, refused.toArray(new String[refused.size()]), new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                permissionDialog.dismiss();
                // Held by now (allowed in the system settings meanwhile): no request comes back.
                if (checkPermissions(PERMISSIONS, REQUEST_PERMISSIONS) == PermissionState.ALL_GRANTED) {
                    onPermissionGranted(REQUEST_PERMISSIONS);
                }
            }
        }, new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                permissionDialog.dismiss();
                finish();
            }
        });
        permissionDialog.show();
    }

    @Override
    protected void onResume() {
        // permissionState is set by the base class's checkPermissions; onPermissionGranted's guard
        // makes this call harmless when the preview already exists.
        super.onResume();
        // Permissions held already: no request was made, so nothing else starts the camera.
        if (permissionState == PermissionState.ALL_GRANTED) {
            onPermissionGranted(REQUEST_PERMISSIONS);
        }
        // setMode enabled the monitor, in face mode for beauty.
        orientationMonitor.resetFilter();
        orientationMonitor.start();
        // Puts the renderer back into video mode if needed, since onPause switched it to still
        // images.
        applyPreviewMode();
    }

    @Override
    protected void onPause() {
        // The monitor stops first, and the renderer switches before super.onPause, while the
        // activity is still in the resumed state.
        orientationMonitor.stop();
        // the video renderer's framebuffers are let go with the screen (applyPreviewMode takes them again)
        if (glView != null) {
            glView.setPreviewMode(CameraPreviewRenderer.SourceType.STILL_IMAGE);
        }
        super.onPause();
    }

    private void onButtonClick(int id) {
        if (id == R.id.btn_switch_camera) {
            switchCamera();
        } else if (id == R.id.btn_guide) {
            // 0 becomes 1 and 1 becomes 0; the overlay is shown only at 1.
            guidelines = guidelines == 0 ? 1 : 0;
            guideView.setGuidelines(guidelines);
            guideView.setVisibility(guidelines == 0 ? View.GONE : View.VISIBLE);
        } else if (id == R.id.btn_shutter) {
            takePhoto();
        } else if (id == R.id.btn_record) {
            onRecordClicked();
        } else if (id == R.id.btn_mode_camera) {
            setMode(CameraModes.Mode.CAMERA);
        } else if (id == R.id.btn_mode_beauty) {
            setMode(CameraModes.Mode.BEAUTY);
        } else if (id == R.id.btn_mode_video) {
            setMode(CameraModes.Mode.VIDEO);
        }
    }

    private void setMode(CameraModes.Mode newMode) {
        mode = newMode;
        // The tint follows the mode; its colour also marks the selected mode label below.
        tintManager.setMode(Util.typeConvert(mode), false);
        // These ids must stay in the order of CameraModes.Mode.values(): position i is coloured
        // when values()[i] is the current mode, and the others turn opaque white.
        int[] ids = {R.id.btn_mode_camera, R.id.btn_mode_beauty, R.id.btn_mode_video};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) findViewById(ids[i])).setTextColor(CameraModes.Mode.values()[i] == mode ? tintManager.getColor() : 0xffffffff);
        }
        // Photo and beauty modes show the shutter, video mode shows Rec; one of the two is always
        // hidden.
        shutterButton.setVisibility(mode == CameraModes.Mode.VIDEO ? View.GONE : View.VISIBLE);
        recordButton.setVisibility(mode == CameraModes.Mode.VIDEO ? View.VISIBLE : View.GONE);
        // Beauty mode switches the monitor to its face mode; the other modes use its default.
        if (mode == CameraModes.Mode.BEAUTY) {
            orientationMonitor.enableWithMode(OrientationMonitor.OrientationMode.FACE);
        } else {
            orientationMonitor.enable();
        }
        applyPreviewMode();
    }

    // ----- video mode: the preview renders for the recorder; Rec records, pauses and resumes, a long press stops

    private boolean previewRunning;
    /** The file of the recording in progress, null when none. */
    private String videoPath;

    /**
     * previewRunning turns true only on the renderer's started message, so the mode is never
     * switched before frames arrive; that message calls this again.
     */
    private void applyPreviewMode() {
        if (glView != null && previewRunning) {
            glView.setPreviewMode(mode == CameraModes.Mode.VIDEO ? CameraPreviewRenderer.SourceType.VIDEO : CameraPreviewRenderer.SourceType.STILL_IMAGE);
        }
    }

    /** The record control of video mode: the first tap starts a recording, the next ones pause and resume it. */
    protected void onRecordClicked() {
        // Without a running preview there is nothing to record from, and the tap is ignored.
        if (glView == null || !previewRunning) {
            return;
        }
        // With videoPath set a recording is under way, and the tap goes to glView.stopRecording;
        // videoPath stays set until the renderer's messages clear it.
        if (videoPath != null) {
            glView.stopRecording();
            return;
        }
        VideoRenderer.configureFps();
        CameraController camera = cameraPreview.getCameraController();
        // The display rotation in degrees becomes an index into Rotation.values(): 270 gives 3, 90
        // gives 1, and the modulo turns 360 into 0.
        Rotation rotation = Rotation.values()[camera.getCameraDisplayRotation() / 90 % 4];
        // The encoder size depends on the rotation, and the output rectangle below covers the
        // whole of that size.
        FrameSize size = VideoRenderer.computeEncodeSize(rotation);
        CaptureOption option = new CaptureOption();
        File folder = AppConfig.saveFolder(this);
        folder.mkdirs();
        // Named VID_ followed by the current time in milliseconds, inside the gallery folder
        // created just above.
        option.outputPath = new File(folder, "VID_" + System.currentTimeMillis() + ".mp4").getPath();
        option.outputRect = new Rect(0, 0, size.width, size.height);
        option.rotation = rotation;
        // Front camera footage is flipped horizontally.
        option.horizontalFlip = camera.isFaceCamera();
        // videoPath is only set when the recorder really starts, so after a failed start the next
        // tap tries to start again.
        if (glView.startRecording(option, false)) {
            videoPath = option.outputPath;
        }
    }

    /**
     * Returns false when nothing is recording, leaving the long press unconsumed; otherwise it
     * asks the renderer to finish, and saving follows when the message handled by saveVideo
     * arrives.
     */
    private boolean stopRecording() {
        if (glView == null || videoPath == null) {
            return false;
        }
        glView.renderToTarget(FrameListener.FINISH);
        return true;
    }

    /** The renderer's and the recorder's messages (see RecorderController): the Rec label follows the recording. */
    private void onVideoMessage(int what) {
        // Only the Rec label, previewRunning and videoPath change here; the codes come from the
        // renderer and recorder.
        switch (what) {
            case MSG_PREVIEW_STARTED:
                previewRunning = true;
                applyPreviewMode();
                break;
            case 5891:
            case 6030:
            case 5880:
            case 6041:
                // These codes show the pause label only while a recording path is held, so they
                // leave the label alone otherwise.
                if (videoPath != null) {
                    ((TextView) recordButton).setText(R.string.camera_record_pause);
                }
                break;
            case 6040:
                ((TextView) recordButton).setText(R.string.camera_record_resume);
                break;
            case 5883:
                ((TextView) recordButton).setText(R.string.camera_record);
                break;
            case 6050:
                // This case drops the recording path without saving anything.
                videoPath = null;
                ((TextView) recordButton).setText(R.string.camera_record);
                break;
            case 5885:
                // videoPath is cleared before saving, so a repeated message cannot save the same
                // file twice.
                if (videoPath != null) {
                    File file = new File(videoPath);
                    videoPath = null;
                    saveVideo(file);
                }
                break;
        }
    }

    /**
     * The finished recording stays in the gallery folder, where the media scanner finds it; for a
     * VIDEO_CAPTURE request with an output Uri it is copied there instead, and the Uri is returned.
     */
    private void saveVideo(File file) {
        Uri uri = Uri.fromFile(file);
        Uri target = AppConfig.saveUri;
        // The copy is attempted only for a video request whose AppConfig.saveUri is set and not
        // empty; a photo-mode recording always stays in the gallery folder.
        if (source == Source.VIDEO_FROM_CAMERA && target != null && !target.toString().isEmpty()) {
            // try-with-resources closes both streams, even when the copy fails.
            try (InputStream in = new FileInputStream(file); OutputStream out = getContentResolver().openOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end: a 20,000-byte file goes over
                // as 8192, 8192 and 3616 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // Reached only after the whole file has been copied; on an IOException uri stays
                // the local file's Uri.
                uri = target;
            } catch (IOException e) {
                Logger.e("saveVideo " + e.getLocalizedMessage());
            }
        }
        // A reference comparison: it holds only when the copy succeeded. The local copy is then
        // removed; otherwise the file is handed to the media scanner.
        if (uri == target) {
            file.delete();
        } else {
            MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"video/mp4"}, null);
        }
        // Only a video request returns a result and closes; in the normal camera the screen stays
        // open for the next recording.
        if (source == Source.VIDEO_FROM_CAMERA) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        }
    }

    private void switchCamera() {
        // Switching needs an open preview and at least two cameras.
        if (cameraPreview == null || Camera.getNumberOfCameras() < 2) {
            return;
        }
        // The shutter stays off until the renderer's started message for the new camera turns it
        // on again.
        shutterButton.setEnabled(false);
        zoomLevel = 0;
        cameraPreview.stopPreview();
        // Takes the next camera id and wraps around: with two cameras, id 1 gives (1 + 1) % 2 = 0.
        cameraPreview.openCamera((cameraPreview.getCameraController().getCameraId() + 1) % Camera.getNumberOfCameras());
    }

    private void setZoom(int level) {
        CameraController camera = cameraPreview == null ? null : cameraPreview.getCameraController();
        // Does nothing without a camera or without zoom support, leaving zoomLevel unchanged.
        if (camera == null || !camera.isZoomSupported2()) {
            return;
        }
        // Clamped into 0..max: with a maximum of 30, a level of 31 becomes 30 and -1 becomes 0.
        zoomLevel = Math.max(0, Math.min(level, camera.getMaxZoom2()));
        camera.setZoom(zoomLevel);
        // The indicator is sized to the view's width and shows the level out of the camera's
        // maximum until onScaleEnd hides it.
        zoomView.setMaxZoom(camera.getMaxZoom2());
        zoomView.setMaxRectSize(zoomView.getWidth());
        zoomView.setZoomMode(ZoomView.ZOOM_ING);
        zoomView.setZoomLevel(zoomLevel);
        zoomView.invalidate();
    }

    /**
     * The silent capture reads the frame on screen, through the current filter. Models whose camera
     * is mounted the other way round get it turned by 180 degrees.
     */
    private void takePhoto() {
        // Disabled until onCaptured, which keeps a second capture from starting while one is in
        // progress.
        shutterButton.setEnabled(false);
        boolean front = cameraPreview.getCameraController().isFaceCamera();
        // Models listed by Util as flipped for the camera in use get a 180 degree turn; all others
        // get 0.
        boolean flipped = front ? Util.isFrontCameraFlipModel() : Util.isBackCameraFlipModel();
        cameraPreview.captureMuteMode(new CameraPreview.CaptureListener() {
            @Override
            public boolean onCaptured(Bitmap bitmap, Bitmap previewBitmap) {
                shutterButton.setEnabled(true);
                // Saves the second bitmap, the frame as shown in the preview.
                savePhoto(previewBitmap);
                return true;
            }

            @Override
            public boolean onCollCaptured(Bitmap bitmap, Bitmap previewBitmap) {
                return false;
            }
        }, false, flipped ? 180 : 0, false, false);
    }

    private void savePhoto(Bitmap photo) {
        // The caller's Uri when one was given; otherwise a new timestamped JPEG file in the
        // gallery folder, replaced by its file Uri after writing.
        Uri uri = outputUri;
        File file = null;
        try {
            OutputStream out;
            if (uri == null) {
                file = new File(AppConfig.saveFolder(this), "IMG_" + System.currentTimeMillis() + ".jpg");
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            } else {
                out = getContentResolver().openOutputStream(uri);
            }
            try {
                // JPEG at quality 95; the finally block closes the stream even when compress
                // throws.
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e("savePhoto " + e.getLocalizedMessage());
            return;
        }
        // Only files in the gallery folder are scanned; a caller's Uri is left to the caller.
        if (file != null) {
            uri = Uri.fromFile(file);
            MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        }
        if (imageCaptureIntent) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        }
    }

    /** The filter strip's hook: the filter chosen, and its shader for the preview and the photos. */
    public void onFilterSelected(FilterVo filter, Filter shader) {
        // Always records the choice; the shader reaches the preview only once glView exists, and
        // onPermissionGranted applies the filter again then.
        currentFilter = filter;
        if (glView != null) {
            glView.setShader(shader);
        }
        filterFragment.updateForFilter(filter, true);
    }

    public Integer getPendingFilterId() {
        return pendingFilterId;
    }

    public Object getCurrentFilter() {
        return currentFilter;
    }

    // ----- the filter strip: favourites, classic, selfie and unique pages and the store page

    private FilterManager filterManager;
    private final ArrayList<FilterAdapter> filterPages = new ArrayList<>();
    private FilterPagerAdapter filterPager;
    private FilterSettingFragment filterSettings;

    private void initFilterStrip() {
        // One page per category, in order, so filterPages.get(0) holds category -2, the page
        // refreshed after a like, whose emptiness sets the pager's empty state.
        filterManager = FilterManager.getInstance(this);
        for (final int category : new int[]{-2, 0, 1, 2}) {
            FilterAdapter page = new FilterAdapter(filterManager, DisplayHelper.getInstance(this), category, false);
            page.setClickListener(new FilterAdapter.FilterItemListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Filters are looked up by position in this page's own category list; a locked
                    // one opens the download popup instead of being applied.
                    FilterVo filter = (FilterVo) filterManager.getFilterList(category).getItems().get(position);
                    if (filter.isLocked()) {
                        filterManager.showDownloadPopup(ActivityCameraInternal.this, filter, 0);
                    } else {
                        selectFilter(filter);
                    }
                }

                /** A long press likes an unlocked filter, or takes its like back. */
                @Override
                public FilterVo getFilterAt(View view, int position) {
                    // A locked filter returns null and is left untouched; an unlocked one has its
                    // like flipped, and the first page and the empty state are refreshed.
                    FilterVo filter = (FilterVo) filterManager.getFilterList(category).getItems().get(position);
                    if (filter.isLocked()) {
                        return null;
                    }
                    filterManager.setLiked(filter, !filter.isLiked());
                    filterPages.get(0).notifyDataSetChanged();
                    filterPager.setEmptyState(filterManager.getFilters(-2).isEmpty());
                    return filter;
                }

                @Override
                public void onItemSelected(Integer item) {
                    selectFilter((FilterVo) filterManager.getFilterList(category).getItems().get(item));
                }

                @Override
                public boolean canSelect() {
                    // Always false.
                    return false;
                }
            });
            // Any page button opens the filter settings panel.
            page.setListener(new FilterAdapter.OnPageSelectedListener() {
                @Override
                public void onPageSelected(int button) {
                    openFilterSettings();
                }
            });
            filterPages.add(page);
        }
        // The store page is added last, after the category pages, and applies what it selects
        // directly.
        FilterStoreAdapter store = new FilterStoreAdapter(filterManager, DisplayHelper.getInstance(this), false, this);
        store.setSelectionListener(new FilterStoreAdapter.SelectionListener() {
            @Override
            public void onFilterSelected(FilterVo vo) {
                selectFilter(vo);
            }

            @Override
            public void onFilterReselected(FilterVo vo) {
            }
        });
        filterPages.add(store);
        filterPager = new FilterPagerAdapter(this, filterPages, new RecyclerView.OnScrollListener() {
        });
        filterPager.setPagesListener(new FilterPagerAdapter.PagesReadyListener() {
            @Override
            public void onPagesReady() {
                filterPager.setEmptyState(filterManager.getFilters(-2).isEmpty());
            }
        });
        ViewPager strip = (ViewPager) findViewById(R.id.vp_filter);
        // every page is made at once, so that onPagesReady comes
        strip.setOffscreenPageLimit(filterPages.size());
        strip.setAdapter(filterPager);
    }

    /** The preview and the photos go through the filter; the down panel follows it. */
    void selectFilter(FilterVo filter) {
        // The choice is saved before the shader is built, so it is what onPermissionGranted finds
        // again after a restart.
        filterManager.saveSelection(filter.getId(), filter);
        filterManager.setSelectedState(false, false);
        // false before the preview exists, so a filter picked then is built for the back camera.
        boolean front = cameraPreview != null && cameraPreview.getCameraController().isFaceCamera();
        Filter shader = com.elvaren.android.engine.filter.FilterManager.getInstance()
                .applyFilter(this, filter.getCategory(), filter.getId(), new FilterChain(), front);
        // the strength pass: the filter's strength (0..100, the down panel's slider) as 0..1
        if (shader instanceof com.elvaren.android.engine.filter.FilterPipeline) {
            ((com.elvaren.android.engine.filter.FilterPipeline) shader).addFilter(new com.elvaren.android.engine.filter.StrengthFilter(filter.getStrength() / 100f));
        }
        onFilterSelected(filter, shader);
    }

    /**
     * Every page redraws, since the settings panel may have changed any of them.
     */
    private void refreshFilterStrip() {
        for (FilterAdapter page : filterPages) {
            page.notifyDataSetChanged();
        }
        filterPager.setEmptyState(filterManager.getFilters(-2).isEmpty());
    }

    private void openFilterSettings() {
        // A new panel on each opening; onClosed sets the field back to null, which tells
        // handleBackPress the panel is gone.
        filterSettings = new FilterSettingFragment();
        filterSettings.setFilterManager(filterManager);
        filterSettings.setFilterSettingListener(new FilterSettingFragment.FilterSettingListener() {
            @Override
            public void onFilterChanged(boolean isTopItem, FilterVo filterInfo) {
                selectFilter(filterInfo);
            }
        });
        filterSettings.setCallback(new FilterSettingFragment.Callback() {
            @Override
            public void onClosed() {
                filterSettings = null;
                filterManager.refreshTopItems();
                refreshFilterStrip();
            }
        });
        // Added over the whole screen, in layout_root.
        getSupportFragmentManager().beginTransaction().add(R.id.layout_root, filterSettings).commit();
    }

    @Override
    public boolean handleBackPress() {
        // Asked in order: the sticker panel, then the open settings panel, whose own answer is
        // final; only when neither is open does the app wall get its one chance.
        return stickerBackPress() || (filterSettings != null ? filterSettings.handleBackPress() : appWallBackPress());
    }

    @Override
    protected void onDestroy() {
        // The pages are released before the base class tears the activity down.
        for (FilterAdapter page : filterPages) {
            page.release();
        }
        super.onDestroy();
    }
}
