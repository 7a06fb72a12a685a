package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.elvaren.android.server.StickerTokenManager;
import com.elvaren.android.server.TokenCallback;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.tint.TintManager;

/**
 * The launcher: the camera screen. It shows its layout and asks for the camera, microphone and
 * storage permissions that the camera and the video recorder need.
 */
public class ActivityCameraInternal extends BaseActivity {
    protected static final int REQUEST_PERMISSIONS = 13;
    protected static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        checkPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        initStickers();
    }

    // ----------- STICKERS: the shop token and the catalogue at start, the sticker panel over the preview

    private StickerFragment stickerFragment;

    /** The sticker catalogue loads once the shop token is known (without one, only the offline lists). */
    private void initStickers() {
        final Context app = getApplicationContext();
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
        final View button = findViewById(R.id.btn_sticker);
        button.setVisibility(View.GONE);
        if (stickerFragment != null && stickerFragment.isAdded()) {
            stickerFragment.setPanelVisible(true);
            return;
        }
        if (LayoutSizes.bottomHeight == 0) {
            DisplayHelper.getInstance(this).configureDefaultSizes(R.dimen.di_12, R.dimen.di_10, R.drawable.pic_btn_w, R.dimen.di_btn_camera_circle_size);
        }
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
        stickerFragment.setTintManager(new TintManager(this));
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_sticker, stickerFragment, StickerFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public boolean handleBackPress() {
        return stickerFragment != null && stickerFragment.isAdded() && stickerFragment.onBackPressed();
    }

    public enum Source {
        PHOTO_FROM_CAMERA, VIDEO_FROM_CAMERA
    }
}
