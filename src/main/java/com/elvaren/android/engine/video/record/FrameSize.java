package com.elvaren.android.engine.video.record;

/**
 * A width and height in pixels (the one class for every FrameSize spelling of the engine).
 */
public class FrameSize {
    public int width;
    public int height;

    public FrameSize() {
    }

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void swap() {
        int w = width;
        width = height;
        height = w;
    }
}
