package com.elvaren.android.engine.video.ogles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.elvaren.android.engine.ogles.EglConfigChooser;

/**
 * An EGL14 context of its own (ES 2, sharing sharedContext's objects when one is set) and the
 * window surface a thread draws through. init() runs at the latest with the first surface.
 */
public class EglHelper {
    protected EGLConfig config;
    protected EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public void init() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        if (config == null) {
            config = new EglConfigChooser(false).chooseConfig(display);
        }
        context = EGL14.eglCreateContext(display, config, sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    /** null when EGL refuses the window. */
    public Object createWindowSurface(SurfaceTexture window) {
        if (display == null) {
            init();
        }
        EGLSurface s = EGL14.eglCreateWindowSurface(display, config, window, new int[]{EGL14.EGL_NONE}, 0);
        return s == null || s == EGL14.EGL_NO_SURFACE ? null : s;
    }

    public void setSurface(Object surface) {
        this.surface = (EGLSurface) surface;
    }

    public int getError() {
        return EGL14.eglGetError();
    }

    public void makeCurrent(Object surface) {
        if (!EGL14.eglMakeCurrent(display, (EGLSurface) surface, (EGLSurface) surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public void releaseSurface() {
        if (surface != null) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            surface = null;
        }
    }

    /** The display stays initialised: the view's context lives on it. */
    public void release() {
        if (context != null) {
            EGL14.eglDestroyContext(display, context);
            context = null;
        }
        EGL14.eglReleaseThread();
    }
}
