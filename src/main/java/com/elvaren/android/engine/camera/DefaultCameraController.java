/*
 * Public concrete controller; it adds nothing to BaseCameraController beyond passing the context
 * up.
 */
package com.elvaren.android.engine.camera;

import android.content.Context;

public class DefaultCameraController extends BaseCameraController {
    public DefaultCameraController(final Context context) {
        super(context);
    }
}
