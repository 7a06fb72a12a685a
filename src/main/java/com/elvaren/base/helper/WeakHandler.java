package com.elvaren.base.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A main-looper Handler whose optional callback is held weakly, so a posted message keeps no screen alive. */
public class WeakHandler extends Handler {

    public interface HandlerCallback {
        void onMessage(Message msg);
    }

    private final WeakReference<HandlerCallback> callback;

    public WeakHandler() {
        this(null);
    }

    public WeakHandler(HandlerCallback callback) {
        super(Looper.getMainLooper());
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback target = callback.get();
        if (target != null) {
            target.onMessage(msg);
        }
    }
}
