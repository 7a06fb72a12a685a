/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.utils;

import android.content.Context;

/** Looks the wall's resources up by name in the app's package. */
public class ResourceUtil {
    private final Context context;

    private ResourceUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ResourceUtil getInstance(Context context) {
        return new ResourceUtil(context);
    }

    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getColorId(String name) {
        return id(name, "color");
    }

    public int getLayoutId(String name) {
        return id(name, "layout");
    }

    public int getViewId(String name) {
        return id(name, "id");
    }

    public int getDrawableId(String name) {
        return id(name, "drawable");
    }
}
