/*
 * Serves an external video-capture request by opening the app's camera in video mode and passing
 * the recorded clip's URI back to the caller. onCreate records in AppConfig whether the device
 * reports OpenGL ES 3.0. parseIntent then accepts only ACTION_VIDEO_CAPTURE and saves the caller's
 * EXTRA_OUTPUT into AppConfig.saveUri. After the camera, accounts, storage and audio permissions
 * are granted, openCamera starts ActivityCameraExtern for result 1. onActivityResult forwards the
 * returned URI and then finishes.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

public class ActivityExternVideo extends ExternBaseActivity
{
	/**
	 * True only while the current intent is a video-capture request; storeSaveUri and openCamera
	 * both check it.
	 */
	private boolean videoRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);
        Logger.e("external take video request start");

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower
		// 16, so 0x30000 means 3.0. A device reporting 0x20000 (2.0) sets the flag false.
		AppConfig.isGlEs3Supported = configurationInfo.reqGlEsVersion >= 0x30000;
        parseIntent();
    }

	@Override
	protected void sendOpenEvent() {
		super.sendOpenEvent();
		try {
			AnalyticsLogger.getInstance(this).logEventWithParams("APP_OPEN", "App", "Open", "etc");
		} catch (Exception ignored) {}
	}

	@Override
	protected void checkPermissionAndOpen() {
		super.checkPermissionAndOpen();
		String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

		// Request code 13 pairs with the case 13 branches below. All five permissions must already
		// be granted for the camera to open here.
		BaseActivity.PermissionState result = checkPermissions(permissions, 13);
		if (result == BaseActivity.PermissionState.ALL_GRANTED) {
			openCamera();
		}
	}

	@Override
	protected void onPermissionsResult(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> permissionsCanceledAndNeverAskAgain, boolean isAppSettingStart) {
		super.onPermissionsResult(requestCode, grantedPermissions, permissionsCanceledAndNeverAskAgain, isAppSettingStart);
		switch (requestCode) {
			case 13:
				finish();
				break;
		}
	}

	@Override
	protected void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		switch (requestCode) {
			case 13:
				openCamera();
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		parseIntent();
		checkPermissionAndOpen();
	}

	private void openCamera() {
		if (videoRequested) {
			Intent intent = new Intent(this, ActivityCameraExtern.class);
			intent.putExtra("isVideoCaptureIntent", videoRequested);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Intent intent = new Intent();
					intent.setData(uri);
					setResult(RESULT_OK, intent);
					Logger.e("uri : " + uri.getPath());
				}
			}
		}
		// finish() runs for every result, whatever the request code. When no URI came back,
		// setResult is not called and the caller gets the default cancelled result.
		finish();
	}

    private void parseIntent() {
        String action = getIntent().getAction();
        if (action != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            videoRequested = true;
            // videoRequested is set first because storeSaveUri does nothing unless it is true.
            storeSaveUri();
        }
		else {
            videoRequested = false;
            finish();
        }
        Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void storeSaveUri() {
        if (getIntent() != null) {
            final Bundle extras = getIntent().getExtras();
            if (videoRequested) {
                if (extras != null) {
                    // Bundle.getParcelable returns null when the caller gave extras but no
                    // EXTRA_OUTPUT, so saveUri can end up null.
                    AppConfig.saveUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
                }
				else {
					AppConfig.saveUri = Uri.parse("");
				}
				Logger.e("isVideoCaptureIntent C.mSaveUri : " + AppConfig.saveUri);
            }
        }
    }
}
