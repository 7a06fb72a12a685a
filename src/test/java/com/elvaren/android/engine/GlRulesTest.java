/*
 * Checks GL helper rules that need no context: texture coordinates for a rotation and for flips,
 * angle normalisation, and how GlUtils.createBitmap turns read-back pixels into an upright, turned
 * or mirrored ARGB bitmap.
 */
package com.elvaren.android.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.gl.GlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlRulesTest {

    @Test
    public void textureCoordsTurnAndFlip() {
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1},
                TextureCoords.getCoords(ImageRotation.fromAngle(90), false, false), 0f);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                TextureCoords.getCoords(ImageRotation.NORMAL, true, true), 0f);
        // An angle of -90 is normalised to the 270 rotation.
        assertEquals(ImageRotation.ROTATION_270, ImageRotation.fromAngle(-90));
    }

    @Test
    public void readBackPixelsBecomeAnUprightArgbBitmap() {
        // glReadPixels order: bottom row first, bytes R,G,B,A (little-endian ints 0xAABBGGRR).
        int red = 0xff0000ff, blue = 0xffff0000;
        // The bottom row comes first, so the image's top row is red and its bottom row is blue.
        int[] rows = {blue, blue, red, red};
        Bitmap upright = GlUtils.createBitmap(rows, 2, 2, Bitmap.Config.ARGB_8888, 0, false, false);
        // Red in read-back order, 0xff0000ff, becomes 0xffff0000 in ARGB at the top-left, and blue
        // lands at the bottom-right.
        assertEquals(0xffff0000, upright.getPixel(0, 0));
        assertEquals(0xff0000ff, upright.getPixel(1, 1));

        // One row of red then blue, turned 90 degrees, becomes 1 px wide and 2 px tall with red on
        // top; with a single row, the bottom-first order has no effect.
        Bitmap turned = GlUtils.createBitmap(new int[]{red, blue}, 2, 1, Bitmap.Config.ARGB_8888, 90, false, false);
        assertEquals(1, turned.getWidth());
        assertEquals(0xffff0000, turned.getPixel(0, 0));
        Bitmap mirrored = GlUtils.createBitmap(new int[]{red, blue}, 2, 1, Bitmap.Config.ARGB_8888, 0, false, true);
        // The last flag mirrors left to right, which puts blue first.
        assertEquals(0xff0000ff, mirrored.getPixel(0, 0));
    }
}
