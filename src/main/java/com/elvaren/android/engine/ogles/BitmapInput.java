/*
 * Pipeline stage that redraws one fixed Bitmap into its framebuffer texture on each process call,
 * skipping a null or recycled bitmap.
 */
package com.elvaren.android.engine.ogles;

import android.graphics.Bitmap;

public class BitmapInput extends AbstractGlProcessor {

    private Bitmap bitmap;

    public BitmapInput(final Bitmap bitmap, final boolean retile) {
        this.bitmap = bitmap;
    }

    @Override
    public void process() {
        if(bitmap != null && !bitmap.isRecycled()){
            renderBitmap(bitmap);
        }
    }
}
