package com.cysavan.android.jni;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * The product's image library, written in Java: texture upload and bitmap scaling.
 * The filter key and the resource skip table it used to hold are the product's hidden data and
 * are not part of this program, so those two calls hand back nothing usable.
 */
public class ImageNativeLibrary {

    public enum InterpolationMode {
        NearestNeighbour
    }

    private Bitmap bitmap;

    /** Takes a copy of the pixels: the caller may recycle its bitmap right after. */
    public ImageNativeLibrary(Bitmap bitmap) {
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void scale(int width, int height, InterpolationMode mode) {
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    public Bitmap takeBitmap() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }

    /**
     * Uploads the bitmap into texture (a new one when texture is -1) and returns the texture name.
     */
    public static int glTexImage2D(Bitmap bitmap, int texture) {
        int[] names = new int[]{texture};
        if (texture == -1) {
            GLES20.glGenTextures(1, names, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return names[0];
    }

    /** Hidden data: no skip table. */
    public static int[] loadCandyFilters() {
        return new int[0];
    }

    /** Hidden data: no key. */
    public static byte[] loadFilterStringKey() {
        return null;
    }
}
