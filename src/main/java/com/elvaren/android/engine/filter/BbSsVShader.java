package com.elvaren.android.engine.filter;

/**
 * Shader sources registered by FilterManager (vertical of the blur/sharpen set).
 */
public class BbSsVShader {
    public static String vertexSource;
    public static String fragmentSource;
}
