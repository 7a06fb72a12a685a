package com.elvaren.base.helper;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's shared typefaces. They are null until init runs, which the Application does at start;
 * setTypeface(null) keeps a view's default meanwhile.
 */
public class Fonts {
    public static Typeface typeface;
    public static Typeface defaultTypeface;
    public static Typeface titleTypeface;
    public static Typeface regular;
    public static Typeface DEFAULT;
    public static Typeface REGULAR;
    public static Typeface PRIMARY;
    public static Typeface SECONDARY;
    public static Typeface MYRIADPRO_REGULAR;

    /** The app ships no font of its own for these, so the system sans-serif families are used. */
    public static void init(Context context) {
        typeface = defaultTypeface = regular = DEFAULT = REGULAR = PRIMARY = MYRIADPRO_REGULAR =
                Typeface.create("sans-serif", Typeface.NORMAL);
        titleTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        SECONDARY = Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
