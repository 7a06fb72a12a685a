package com.elvaren.android.engine.video.jni;

/**
 * glReadPixels into native memory (FFmpeg's video pool). The symbol lives in libffmpeg, which
 * the FFmpeg class loads.
 */
public class NativeGL {
    public static native void glReadPixels(int x, int y, int width, int height, int format, int type, long address);
}
