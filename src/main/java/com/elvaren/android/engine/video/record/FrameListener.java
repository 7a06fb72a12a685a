package com.elvaren.android.engine.video.record;

/**
 * How a recording stops: finished (the file is kept) or cancelled.
 */
public enum FrameListener {
    FINISH, CANCEL
}
