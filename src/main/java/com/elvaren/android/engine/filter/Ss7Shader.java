package com.elvaren.android.engine.filter;

/**
 * Fragment source registered by FilterManager.
 */
public class Ss7Shader {
    public static String source;
}
