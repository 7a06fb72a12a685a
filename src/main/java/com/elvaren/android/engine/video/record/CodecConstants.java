package com.elvaren.android.engine.video.record;

/**
 * Recording settings shared by the camera view and the recorder.
 */
public class CodecConstants {
    /** The camera's frame-rate limit for recording; 9999 for none. */
    public static int frameRateLimit = 9999;
}
