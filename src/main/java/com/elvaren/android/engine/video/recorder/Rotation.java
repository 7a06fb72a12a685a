package com.elvaren.android.engine.video.recorder;

/**
 * The camera's clockwise rotation against the screen while recording.
 */
public enum Rotation {
    CW_0, CW_90, CW_180, CW_270;

    public static boolean isPortrait(Rotation rotation) {
        return rotation == CW_90 || rotation == CW_270;
    }
}
