package com.cysavan.android.gpulumera.extern;

import android.os.Bundle;

import com.elvaren.base.BaseActivity;

/**
 * Entry for another app's request: once the subclass's onCreate has read the intent, the open event is
 * sent and the permission check that opens the requested screen runs (onNewIntent runs it again).
 */
public class ExternBaseActivity extends BaseActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && !isFinishing()) {
            sendOpenEvent();
            checkPermissionAndOpen();
        }
    }

    protected void sendOpenEvent() {
    }

    protected void checkPermissionAndOpen() {
    }
}
