package com.elvaren.android.engine.video.ogles;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;

/**
 * An EGL environment sharing the camera view's context, so its textures can be read here.
 */
public class EglSharedEnv extends EglHelper {
    /** config null: an RGBA8888 ES 2 one is chosen. */
    public EglSharedEnv(EGLConfig config, EGLContext sharedContext) {
        this.config = config;
        this.sharedContext = sharedContext;
    }
}
