/*
 * Dedicated GL thread that sets up an EGL surface over a 1×1 SurfaceTexture and then runs queued
 * GlWork items one at a time. enqueue may be called from any thread. run blocks on the queue and,
 * for each item, calls prepare, draw(true) and finish, then checks EGL for errors. quit stops the
 * loop by setting a flag, cancelling the running item, dropping pending items and interrupting a
 * blocked take.
 */
package com.elvaren.android.engine.video.ogles.core;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;

import com.elvaren.android.engine.video.record.WorkQueue;
import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.android.engine.video.ogles.EglHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import android.opengl.EGL14;

public class RenderThread extends Thread {
    private static final String TAG = RenderThread.class.getSimpleName();
    private EglHelper eglHelper;
    private GlWork currentWork;
    private WorkQueue<GlWork> workQueue;
    private AtomicBoolean stopped;
    /**
     * Null until run finishes EGL setup. It becomes true once the context is current and false if
     * makeCurrent threw. It stays null when the window surface is rejected as a bad native window.
     */
    private Boolean initResult;

    public RenderThread(EglHelper eglHelper) {
        this.eglHelper = eglHelper;
        this.eglHelper = eglHelper;
        workQueue = new WorkQueue<GlWork>(180);
        stopped = new AtomicBoolean(false);
        initResult = null;
    }

    @Override
    public void run() {
        setName(TAG);
        GlUtils.initThread(TAG);

        int[] texs = new int[1];
        GLES20.glGenTextures(1, texs, 0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // The EGL window surface is built over this SurfaceTexture so the context has a drawable
        // to be made current with.
        SurfaceTexture surfaceTexture = new SurfaceTexture(texs[0]);
        surfaceTexture.setDefaultBufferSize(1, 1);
        Object nativeWindow = eglHelper.createWindowSurface(surfaceTexture);
        eglHelper.setSurface(nativeWindow);

        // A bad native window ends the thread quietly with initResult still null; any other
        // failure throws out of run.
        if (nativeWindow == null || nativeWindow == EGL14.EGL_NO_SURFACE) {
            int error = eglHelper.getError();
            if (error == EGL14.EGL_BAD_NATIVE_WINDOW) {
                Log.e(TAG, "Error: createWindowSurface() Returned EGL_BAD_NATIVE_WINDOW.");
                return;
            }
            throw new RuntimeException("Error: createWindowSurface() Failed " + error);

        }

        try {
            eglHelper.makeCurrent(nativeWindow);
        } catch (RuntimeException e) {
            e.printStackTrace();
            initResult=false;
            return;
        }

        initResult = true;

        while (!stopped.get()) {
            try {
                Log.e(TAG, "mWorkQueue.take() ++++");
                currentWork = workQueue.take();
                Log.e(TAG, "mWorkQueue.take() ----");

                Log.e(TAG, "glWorkPre()");
                currentWork.prepare();


                Log.e(TAG, "glWorkBody()");
                // The boolean returned by draw is not used here.
                currentWork.draw(true);

                Log.e(TAG, "glWorkEnd()");
                currentWork.finish();

                // Cleared so that quit does not cancel an item that has already finished.
                currentWork = null;
            } catch (InterruptedException e) {
                Log.i(TAG, "threadLoop: interruped");
                break;
            }


            // Any pending EGL error ends the thread at once. The release calls below run only when
            // the loop exits through the stop flag or an interrupt.
            int swapRet = eglHelper.getError();
            if (swapRet != EGL14.EGL_SUCCESS) {
                Log.e(TAG, "EglError: " + swapRet);
                return;
            }
        }


        Log.d(TAG, "ended");
        eglHelper.releaseSurface();
        eglHelper.release();
    }

    public void enqueue(GlWork glWork) {
        if (workQueue != null) {
            Log.d(TAG, "offerLast()");
            workQueue.offerLast(glWork);

        } else {
            Log.e(TAG, "fail:mWorkQueue is null");
        }
    }

    /**
     * The flag is set before interrupt, so the loop exits even if the current item finishes first.
     * Clearing the queue drops items that have not been taken yet.
     */
    public void quit() {
        stopped.set(true);
        GlWork work = currentWork;
        if (work != null) {
            work.cancel();
        }
        if (workQueue != null) {
            workQueue.clear();
        }
        interrupt();
    }

    public Boolean getInitResult() {
        return initResult;
    }
}
