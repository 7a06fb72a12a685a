package com.cysavan.android.gpulumera.ui;

/**
 * The blur tool's view. Of it the tree uses only its listener, which the mosaic view shares to
 * tell its host when a background job starts and ends.
 */
public class BlurImageView {

    public interface OnProcessingListener {
        void onProcessing(boolean isProcessing);
    }
}
