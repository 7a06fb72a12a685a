package com.elvaren.android.engine.video.record;

import android.graphics.Rect;

import com.elvaren.android.engine.video.recorder.Rotation;

/**
 * What to record and where: passed from the camera view to the video renderer unchanged. As a
 * collage input: the clip's path, its cell and its sound file.
 */
public class CaptureOption {
    public String outputPath;
    /** Where the raw sound goes when it is not put in the movie. */
    public String outputFormat;
    public Rect outputRect;
    public boolean horizontalFlip;
    public Rotation rotation = Rotation.CW_0;
    public String path;
    public Rect rect;
    public String audioFile;
}
