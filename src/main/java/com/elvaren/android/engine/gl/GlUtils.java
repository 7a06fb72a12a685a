package com.elvaren.android.engine.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.base.helper.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers: GPU level, texture parameters, shader programs, and GL read-backs turned into
 * bitmaps.
 */
public class GlUtils {
    public static int gpuLevel;
    public static String graphicInfo;

    /** 2 for a GPU taking 4096-pixel textures, 1 for 2048, else 0. */
    public static void detectGpuLevel() {
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        gpuLevel = max[0] >= 4096 ? 2 : max[0] >= 2048 ? 1 : 0;
    }

    public static void initGpuStatus() {
        graphicInfo = GLES20.glGetString(GLES20.GL_RENDERER);
        AppConfig.glVersion = GLES20.glGetString(GLES20.GL_VERSION);
        AppConfig.gpuCheckMode = 1;
    }

    /** Names the calling GL worker thread and gives it display priority. */
    public static void initThread(String name) {
        Thread.currentThread().setName(name);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    public static void setTextureParams(int target, int min, int mag) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, mag);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static FloatBuffer createFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        loadVertexData(buffer, data);
        return buffer;
    }

    public static void loadVertexData(FloatBuffer buffer, float[] data) {
        buffer.clear();
        buffer.put(data).position(0);
    }

    /** Returns 0 when a source is missing or does not compile or link. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        if (vertexSource == null || fragmentSource == null) {
            Logger.e("createProgram : shader source missing");
            return 0;
        }
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] == 0) {
            Logger.e("createProgram : " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * glReadPixels rows run bottom-up with bytes R,G,B,A; the bitmap gets them top-down as ARGB,
     * turned by rotation degrees and mirrored left to right when mirror is set.
     */
    public static Bitmap createBitmap(int[] rgba, int width, int height, Bitmap.Config config, int rotation, boolean ri, boolean mirror) {
        int degrees = rotation % 90 == 0 ? (rotation % 360 + 360) % 360 : 0;
        int outWidth = degrees % 180 == 0 ? width : height;
        int outHeight = degrees % 180 == 0 ? height : width;
        int[] argb = new int[rgba.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = rgba[(height - 1 - y) * width + x];
                int dx = x, dy = y;
                if (degrees == 90) {
                    dx = height - 1 - y;
                    dy = x;
                } else if (degrees == 180) {
                    dx = width - 1 - x;
                    dy = height - 1 - y;
                } else if (degrees == 270) {
                    dx = y;
                    dy = width - 1 - x;
                }
                if (mirror) {
                    dx = outWidth - 1 - dx;
                }
                argb[dy * outWidth + dx] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, outWidth, outHeight, config);
    }

    public static Bitmap createBitmapFromBuffer(int[] rgba, int width, int height, Bitmap.Config config, int rotation, boolean ri) {
        return createBitmap(rgba, width, height, config, rotation, ri, false);
    }
}
