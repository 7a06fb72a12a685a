package com.cysavan.android.gpulumera.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class ImageViewUtil {
	
	/**
	 * Uses the view's current size, which is 0 by 0 before layout. That gives an empty rect at the
	 * origin.
	 */
	public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {
        return getBitmapRectCenterInsideHelper(bitmap.getWidth(),
                bitmap.getHeight(),
                view.getWidth(),
                view.getHeight());
    }

    /**
     * Variant of {@link #getBitmapRectCenterInside(android.graphics.Bitmap, android.view.View)} for when
     * the width and height of the bitmap and its container are already known.
     *
     * @param bitmapWidth  Bitmap width. Should be equal to bitmap.getWidth();
     * @param bitmapHeight Bitmap height. Should be equal to bitmap.getHeight()
     * @param imageWidth   Width of the parent container (can be ImageView) that bitmap is in.
     * @param imageHeight  Height of the parent container (can be ImageView) that bitmap is in.
     */
    public static Rect getBitmapRectCenterInside(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight) {
        return getBitmapRectCenterInsideHelper(bitmapWidth,
                bitmapHeight,
                imageWidth,
                imageHeight);
    }

    /**
     * Computes the rect of the bitmap scaled down (never up) to fit inside the
     * container and centered in it.
     *
     * @param bitmapWidth  Bitmap width
     * @param bitmapHeight Bitmap height
     * @param imageWidth   Width of the parent container (can be ImageView) that bitmap is in.
     * @param imageHeight  Height of the parent container (can be ImageView) that bitmap is in.
     * @return the displayed bitmap rect in container coordinates.
     */
    private static Rect getBitmapRectCenterInsideHelper(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight) {
        int top, bottom, left, right;
        double widthStretch, heightStretch;
        double resultWidth, resultHeight;

        // Positive Infinity means that dimension does not need to be shrunk.
        double scaleFactor_fitWidth = Double.POSITIVE_INFINITY;
        double scaleFactor_fitHeight = Double.POSITIVE_INFINITY;

        // Find minimum stretch that fits the image on the screen.
        if (imageWidth < bitmapWidth) {
            widthStretch = (double) imageWidth / bitmapWidth;
            scaleFactor_fitWidth = widthStretch;
        }
        if (imageHeight < bitmapHeight) {
            heightStretch = (double) imageHeight / bitmapHeight;
            scaleFactor_fitHeight = heightStretch;
        }

        // Scale by the minimum factor so that the dimension that fits to the
        // screen first is scaled to fit exactly.
        if (scaleFactor_fitWidth == Double.POSITIVE_INFINITY && scaleFactor_fitHeight == Double.POSITIVE_INFINITY) {
            // Image fits entirely in the screen so no need to scale.
            resultWidth = bitmapWidth;
            resultHeight = bitmapHeight;
        } else if (scaleFactor_fitWidth <= scaleFactor_fitHeight) {
            resultWidth = imageWidth;
            resultHeight = bitmapHeight * resultWidth / bitmapWidth;
        } else {
            resultHeight = imageHeight;
            resultWidth = bitmapWidth * resultHeight / bitmapHeight;
        }

        // Exact comparison holds because resultWidth was assigned straight from imageWidth.
        // Example: with 1000x500 in 1000x1000, top = round(500 / 2) = 250, giving rect (0, 250,
        // 1000, 750).
        if (resultWidth == imageWidth) {
            // Image fits exactly in width
            left = 0;
            top = (int) Math.round((imageHeight - resultHeight) / 2.0);
        } else if (resultHeight == imageHeight) {
            // Image fits exactly in height
            top = 0;
            left = (int) Math.round((imageWidth - resultWidth) / 2.0);
        } else {
            // Image does not fit exactly in one dimension
            left = (int) Math.round((imageWidth - resultWidth) / 2.0);
            top = (int) Math.round((imageHeight - resultHeight) / 2.0);
        }
        // Ceil keeps a fractional size from losing a pixel. The rect can therefore extend one
        // pixel past the rounded result.
        right = left + (int) Math.ceil(resultWidth);
        bottom = top + (int) Math.ceil(resultHeight);

        return new Rect(left, top, right, bottom);
    }
}
