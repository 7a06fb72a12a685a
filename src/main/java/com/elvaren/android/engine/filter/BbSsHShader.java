package com.elvaren.android.engine.filter;

/**
 * Shader sources registered by FilterManager (horizontal of the blur/sharpen set).
 */
public class BbSsHShader {
    public static String vertexSource;
    public static String fragmentSource;
}
