/*
 * Opens an image that another app hands over in the editor, once the storage permissions are
 * granted. onCreate and onNewIntent both read the Uri from the current intent, and
 * checkPermissionAndOpen runs after that read. Permission request 13 opens the editor when it is
 * granted, and a permission result for 13 finishes this activity. The editor runs as request 1,
 * and its result is passed back before this activity ends.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysavan.android.gpulumera.edit.ActivityEdit;

import java.util.ArrayList;

/**
 * Entry for another app's "edit this image" (ACTION_SEND with EXTRA_STREAM, ACTION_EDIT or ACTION_VIEW with
 * the data Uri): once storage may be read, the editor opens the image at the subclass's nav target
 * ("menu[ tool]"). When the caller asked for a result, the saved image's Uri goes back to it.
 */
public abstract class ExternEditBaseActivity extends ExternBaseActivity {
    /**
     * Uri from the latest intent; when it is null, parseIntent finishes the activity and
     * openEditor does nothing.
     */
    private Uri imageUri;

    protected abstract String getNavTarget();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first so parseIntent's getIntent reads the new request, not the
        // previous Uri.
        setIntent(intent);
        parseIntent();
        checkPermissionAndOpen();
    }

    @Override
    protected void checkPermissionAndOpen() {
        super.checkPermissionAndOpen();
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Code 13 is the one matched in onPermissionGranted and onPermissionsResult; the editor
        // opens here only when both permissions are already granted.
        if (checkPermissions(permissions, 13) == PermissionState.ALL_GRANTED) {
            openEditor();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == 13) {
            openEditor();
        }
    }

    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> permissionsCanceledAndNeverAskAgain, boolean isAppSettingStart) {
        super.onPermissionsResult(requestCode, grantedPermissions, permissionsCanceledAndNeverAskAgain, isAppSettingStart);
        if (requestCode == 13) {
            finish();
        }
    }

    private void openEditor() {
        if (imageUri != null) {
            Intent intent = new Intent(this, ActivityEdit.class).setData(imageUri);
            intent.putExtra(ActivityEdit.EXTRA_NAV_TARGET, getNavTarget());
            // True only when this activity itself was started for a result, because
            // getCallingActivity is non-null only then.
            intent.putExtra(ActivityEdit.EXTRA_RETURN_RESULT, getCallingActivity() != null);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the editor; its result code and data go to our caller unchanged.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        // ACTION_SEND carries the image in EXTRA_STREAM; any other action is read from the
        // intent's data.
        imageUri = Intent.ACTION_SEND.equals(intent.getAction()) ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        if (imageUri == null) {
            finish();
        }
    }
}
