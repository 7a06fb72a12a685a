package com.elvaren.android.engine.video.encode;

import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.FrameSize;

import java.util.List;

/**
 * A collage to export: its input clips (path, cell, sound) and the whole frame's size.
 */
public class EncodeConfig {
    public List<CaptureOption> captures;
    public FrameSize frameSize;
}
