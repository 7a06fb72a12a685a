/*
 * Creates camera controllers; every call returns a new DefaultCameraController for the context.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;

public final class CameraFactory {
    public static CameraController create(final Context context) {
        return new DefaultCameraController(context);
    }
}
