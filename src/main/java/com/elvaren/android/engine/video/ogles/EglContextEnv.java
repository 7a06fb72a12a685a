package com.elvaren.android.engine.video.ogles;

import android.opengl.EGLContext;

import java.lang.ref.WeakReference;

/**
 * An EGL environment created on the thread that uses it, sharing the context set here.
 */
public class EglContextEnv extends EglHelper {
    public EglContextEnv(WeakReference<?> owner) {
    }

    public void setSharedContext(EGLContext context) {
        sharedContext = context;
    }
}
