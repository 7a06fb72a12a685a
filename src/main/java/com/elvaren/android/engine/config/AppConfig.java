package com.elvaren.android.engine.config;

import android.graphics.Point;

/**
 * Engine-wide settings and GL facts found at run time.
 */
public class AppConfig {
    public static boolean faceDetectionEnabled;
    public static boolean faceDetectionActive;
    /** 0 until the GL status has been read once. */
    public static int gpuCheckMode;
    public static String glVersion;
    public static Point screenSize = new Point();
}
