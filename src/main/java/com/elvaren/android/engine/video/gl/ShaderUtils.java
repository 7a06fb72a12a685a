/*
 * Turns GLSL source text into a GL shader program for the current context: loadShader compiles one
 * stage, linkProgram joins two compiled stages, and createProgram chains both. On a compile or
 * link failure, the GL info log goes to Logcat, the GL object is deleted, and 0 is returned.
 */
package com.elvaren.android.engine.video.gl;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links the recorder's shader programs; 0 on failure.
 */
public class ShaderUtils {
    private static final String TAG = ShaderUtils.class.getSimpleName();

    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 (GL_FALSE) means the compile failed.
        if (status[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            // The log is read before glDeleteProgram, because the log is no longer available once
            // the program is deleted.
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        // Java evaluates the arguments left to right, so the vertex shader is compiled before the
        // fragment shader and both before linking.
        return linkProgram(loadShader(vertexSource, GLES20.GL_VERTEX_SHADER), loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER));
    }
}
