package com.cysavan.android.gpulumera.common;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

/**
 * App-wide state shared by the screens: the screen and bar sizes measured at start, the caller's
 * output Uri of a capture request, and the editor's working bitmap.
 */
public class AppConfig {
    public static Point screenSize;
    public static int bottomBarHeight;
    public static int bottomMenuHeight;
    public static boolean isGlEs3Supported;
    public static Uri saveUri;
    public static Bitmap resultBitmap;
}
