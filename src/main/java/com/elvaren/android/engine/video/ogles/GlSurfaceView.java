/*
 * A SurfaceView whose drawing is handed to a GLTextureView.GlThread. setRenderer builds that
 * thread from the config chooser, context factory and client version set so far and starts it, so
 * those setters only take effect when they are called before it. The methods that use glThread
 * (render mode, events, render requests, the holder callbacks) need setRenderer to have run first,
 * because glThread stays null until then. The holder callbacks forward the surface's creation,
 * size and loss to the thread; detaching from the window quits it, and attaching again restarts
 * it.
 */
package com.elvaren.android.engine.video.ogles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvaren.android.engine.ogles.EglConfigChooser;
import com.elvaren.android.engine.ogles.EglContextFactory;
import com.elvaren.android.engine.ogles.GLTextureView;

/**
 * A SurfaceView drawn by a GLSurfaceView.Renderer on its own GL thread, whose EGL context
 * (glThread.getEglContext()) other threads can share.
 */
public class GlSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public GLTextureView.GlThread glThread;
    public GLSurfaceView.Renderer renderer;
    private EglConfigChooser configChooser = new EglConfigChooser(false);
    private EglContextFactory contextFactory = new EglContextFactory();
    private int clientVersion = 2;

    public GlSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public GlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setEGLConfigChooser(EglConfigChooser chooser) {
        configChooser = chooser;
    }

    public void setEGLContextFactory(EglContextFactory factory) {
        contextFactory = factory;
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        glThread = new GLTextureView.GlThread(renderer, configChooser, contextFactory, clientVersion);
        glThread.start();
    }

    public void setRenderMode(int renderMode) {
        glThread.setRenderMode(renderMode);
    }

    public void queueEvent(Runnable event) {
        glThread.queueEvent(event);
    }

    public void requestRender() {
        glThread.requestRender();
    }

    /** Draws the view again. */
    public void recycle() {
        glThread.requestRender();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        glThread.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        glThread.surfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loss is forwarded as surfaceCreated with a null holder; the thread gets no separate
        // destroy call.
        glThread.surfaceCreated(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // renderer is set only together with glThread, so this also guards a view that never got a
        // renderer; restart() returns the thread that replaces the old one.
        if (renderer != null && glThread.isExited()) {
            glThread = glThread.restart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view detached before setRenderer has no thread to quit.
        if (glThread != null) {
            glThread.quit();
        }
        super.onDetachedFromWindow();
    }
}
