package com.elvaren.base;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Base activity: runtime permission checks with a granted and a refused callback, full screen,
 * back handling that a subclass can consume, and the Play services check under its callers' names.
 */
public class BaseActivity extends PlayServiceActivity {
    protected PermissionState permissionState = PermissionState.NORMAL;

    /**
     * ALL_GRANTED at once when every permission is held; otherwise the missing ones are requested and
     * the answer comes to onPermissionGranted or onPermissionsResult.
     */
    public PermissionState checkPermissions(String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return permissionState = PermissionState.ALL_GRANTED;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        return permissionState = PermissionState.NORMAL;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> neverAskAgain = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                neverAskAgain.add(permissions[i]);
            }
        }
        // An empty answer is a cancelled request, so it takes the refused path too.
        if (grantResults.length > 0 && granted.size() == grantResults.length) {
            permissionState = PermissionState.ALL_GRANTED;
            onPermissionGranted(requestCode);
        } else {
            permissionState = PermissionState.FAIL;
            onPermissionsResult(requestCode, granted, neverAskAgain, false);
        }
    }

    protected void onPermissionGranted(int requestCode) {
    }

    protected void onPermissionsResult(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> permissionsCanceledAndNeverAskAgain, boolean isAppSettingStart) {
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Returns true when the press was consumed; the default back action then does not run. */
    public boolean handleBackPress() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    public boolean isPlayServiceAvailable(boolean showErrorDialog, boolean checkDetector) {
        return checkPlayService(showErrorDialog, checkDetector);
    }

    public boolean isDetectorAvailable(boolean showErrorDialog, boolean checkDetector) {
        return checkPlayService(showErrorDialog, checkDetector);
    }

    public enum PermissionState {
        NORMAL, ALL_GRANTED, FAIL
    }
}
