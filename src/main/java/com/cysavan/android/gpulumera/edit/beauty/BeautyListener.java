package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;

/**
 * Listeners of the beauty views' background jobs.
 */
public interface BeautyListener {

    /** A save into the working bitmap finished; the bitmap is the saved result. */
    interface SaveCompleteListener {
        void onSaveComplete(Bitmap bitmap);
    }
}
