/*
 * Hands an external GET_CONTENT image request to the app's album screen and returns the picked
 * image to the caller. parseIntent accepts only that action: it sets imageGetRequested for it and
 * finishes on any other. Once checkPermissionAndOpen sees both storage permissions granted, or
 * onPermissionGranted reports request 13, openAlbum starts ActivityAlbum for result 1000.
 * onActivityResult then copies the returned URI into this activity's own result before finishing.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

public class ActivityExternAlbum extends ExternBaseActivity
{
	/**
	 * Gates both openAlbum and the handling of the album's result; only parseIntent sets it.
	 */
	private boolean imageGetRequested;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_other_edit);
		parseIntent();
		Logger.e("external image request start");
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
		String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		// Request code 13 must match the case 13 branches in the two permission callbacks below.
		BaseActivity.PermissionState result = checkPermissions(permissions, 13);
		if (result == BaseActivity.PermissionState.ALL_GRANTED) {
			openAlbum();
		}
	}

	@Override
	protected void onPermissionsResult(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> permissionsCanceledAndNeverAskAgain, boolean isAppSettingStart) {
		super.onPermissionsResult(requestCode, grantedPermissions, permissionsCanceledAndNeverAskAgain, isAppSettingStart);
		switch (requestCode) {
			// A refusal for request 13 ends the activity here; a grant goes to onPermissionGranted.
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
				openAlbum();
				break;
		}
	}

	private void openAlbum() {
		if (imageGetRequested) {
			Intent intent = new Intent(this, ActivityAlbum.class);
			intent.putExtra("isImageGetIntent", true);
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored before parseIntent runs because parseIntent reads getIntent();
		// otherwise the previous action would be checked again.
		setIntent(intent);
		parseIntent();
		checkPermissionAndOpen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (imageGetRequested && requestCode == 1000) {
			// A cancel also finishes. Any other result code, or OK with null data, leaves this
			// activity open.
			if (resultCode == RESULT_OK && data != null) {
				Intent intent = new Intent();
				intent.setData(data.getData());
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	private void parseIntent() {
		String action = getIntent().getAction();
		if (action != null && Intent.ACTION_GET_CONTENT.equals(action))
			imageGetRequested = true;
		else
			finish();
		Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
	}
}
