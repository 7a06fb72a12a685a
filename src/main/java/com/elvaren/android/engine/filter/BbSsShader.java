package com.elvaren.android.engine.filter;

/**
 * Shader sources registered by FilterManager (the blur/sharpen pass).
 */
public class BbSsShader {
    public static String vertexSource;
    public static String fragmentSource;
}
