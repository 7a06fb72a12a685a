package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.settings.ActivitySettings;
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

        // settings button
        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityCameraInternal.this, ActivitySettings.class));
            }
        });
    }

    public enum Source {
        PHOTO_FROM_CAMERA, VIDEO_FROM_CAMERA
    }
}
