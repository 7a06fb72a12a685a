package com.elvaren.android.engine.filter;

/**
 * Fragment source registered by FilterManager.
 */
public class FlShader {
    public static String source;
}
