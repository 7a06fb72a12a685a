package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

/**
 * App-wide state shared by the screens: the screen and bar sizes measured at start, the caller's
 * output Uri of a capture request, the editor's working bitmap, the folder photos are saved in,
 * and the gallery's ad settings.
 */
public class AppConfig {
    public static Point screenSize;
    public static int bottomBarHeight;
    public static int bottomMenuHeight;
    public static boolean isGlEs3Supported;
    public static Uri saveUri;
    public static Bitmap resultBitmap;

    /** Preference holding the name of the save folder, set in the settings screen (MkdirDialog). */
    public static final String PREF_SAVE_FOLDER = "save_folder";

    /** The folder the camera and the editor save into: DCIM/name, the gallery's Camera folder by default. */
    public static File saveFolder(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SAVE_FOLDER, "Camera"));
    }

    /**
     * The gallery puts an ad line before the header of every adInterval-th day section.
     */
    public static int adInterval = 3;
    public static List<?> componentList;
}
