package com.cysavan.android.gpulumera.edit.beauty;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Runs a face detector once on a frame: no faces when the detector isn't operational, and the
 * detector is released with the wrapper.
 */
public class FaceDetectWrapper {
    private final FaceDetector mDetector;

    public FaceDetectWrapper(FaceDetector detector) {
        mDetector = detector;
    }

    public SparseArray<Face> detect(Frame frame) {
        if (mDetector == null || !mDetector.isOperational()) {
            return new SparseArray<>();
        }
        return mDetector.detect(frame);
    }

    public void release() {
        if (mDetector != null) {
            mDetector.release();
        }
    }
}
