package com.elvaren.android.engine.filter;

/**
 * Fragment source registered by FilterManager for the strength pass.
 */
public class ContextHolder {
    public static String ss2Shader;
}
