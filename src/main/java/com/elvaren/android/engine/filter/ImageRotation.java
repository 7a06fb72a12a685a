package com.elvaren.android.engine.filter;

/**
 * Rotation of an image or texture in quarter turns.
 */
public enum ImageRotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /** 0, 90, 180 or 270 (other angles fall to NORMAL). */
    public static ImageRotation fromAngle(int angle) {
        switch ((angle % 360 + 360) % 360) {
            case 90: return ROTATION_90;
            case 180: return ROTATION_180;
            case 270: return ROTATION_270;
            default: return NORMAL;
        }
    }

    public static boolean isPortrait(ImageRotation rotation) {
        return rotation == ROTATION_90 || rotation == ROTATION_270;
    }
}
