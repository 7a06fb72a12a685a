package com.elvaren.android.engine.video.record;

import android.graphics.Rect;

/**
 * What to record and where: passed from the camera view to the video renderer unchanged.
 */
public class CaptureOption {
    public String outputPath;
    public String outputFormat;
    public Rect outputRect;
    public boolean horizontalFlip;
}
