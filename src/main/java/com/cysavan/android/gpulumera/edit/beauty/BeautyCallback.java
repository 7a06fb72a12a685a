package com.cysavan.android.gpulumera.edit.beauty;

/**
 * What a beauty editing view tells its host screen. The host overrides the events it needs; the
 * others do nothing.
 */
public abstract class BeautyCallback {

    /** The view has its image (size w x h, or 0 x 0 when the view doesn't say) and takes touches. */
    public void onImageReady(int w, int h) {
    }

    /** The edit history changed: a stroke or step was added, undone or redone, or cleared. */
    public void onHistoryChanged() {
    }

    /** The user touched the area again after an edit: the host puts its slider back. */
    public void onEditReset() {
    }

    /** Face detection can't run on this device: the view places its marks by hand. */
    public void onDetectUnavailable() {
    }

    /** No face (or not its parts) was found: the view places its marks by hand. */
    public void onFaceDetectFailed() {
    }

    /** The manual brush is ready (the view was opened without face detection). */
    public void onManualModeReady() {
    }

    /** A processing pass finished on the preview. */
    public void onProcessed(int left, int top, int right, int bottom) {
    }

    /** The stretched band moved: its top and bottom, half the added height, and the bars' gap. */
    public void onRangeChanged(int top, int bottom, int halfDelta, int diff) {
    }
}
