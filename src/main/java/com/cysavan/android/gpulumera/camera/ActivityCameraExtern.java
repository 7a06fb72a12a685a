/*
 * Camera activity that adds nothing to ActivityCameraInternal; onCreate only forwards to the
 * parent.
 */
package com.cysavan.android.gpulumera.camera;

import android.os.Bundle;

public class ActivityCameraExtern extends ActivityCameraInternal {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
