package com.elvaren.android.engine.filter;

/**
 * Texture coordinates for the quad (bottom-left, bottom-right, top-left, top-right) under a
 * rotation and flips.
 */
public class TextureCoords {
    public static final float[] COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** A new array each call: callers change it. */
    public static float[] getCoords(ImageRotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] c = COORDS.clone();
        // A quarter turn moves each corner's coordinates to the next corner.
        for (int turn = 0; turn < rotation.ordinal(); turn++) {
            c = new float[]{c[2], c[3], c[6], c[7], c[0], c[1], c[4], c[5]};
        }
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) c[i] = 1f - c[i];
            if (flipVertical) c[i + 1] = 1f - c[i + 1];
        }
        return c;
    }
}
