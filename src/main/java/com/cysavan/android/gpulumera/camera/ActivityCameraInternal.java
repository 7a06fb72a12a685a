package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.os.Bundle;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.BaseActivity;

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
    }

    // Ads: the full-screen native ad over the camera once at launch, with the ad MainApplication
    // preloaded for it; the app wall at the first back press, before the camera is left.
    private boolean appWallShown;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivity(new android.content.Intent(this, com.elvaren.android.ad.ActivityAbMobNativeAd.class)
                    .putExtra("adId", getString(R.string.admob_native_ad_unit_id)));
        }
    }

    @Override
    public boolean handleBackPress() {
        if (appWallShown) {
            return super.handleBackPress();
        }
        appWallShown = true;
        com.elvaren.android.ad.AdManager.getInstance().loadAppWall(this);
        return true;
    }

    public enum Source {
        PHOTO_FROM_CAMERA, VIDEO_FROM_CAMERA
    }
}
