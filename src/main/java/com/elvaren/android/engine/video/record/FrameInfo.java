package com.elvaren.android.engine.video.record;

import com.elvaren.android.engine.video.ogles.core.SubFramebuffer;

/**
 * One item of the software encoder's queue: a captured frame with its pts (ms), or the end.
 */
public class FrameInfo {
    public enum Type {NORMAL, EOF}

    private Type type = Type.NORMAL;
    private long pts;
    private SubFramebuffer framebuffer;

    public void set(long pts, boolean keyFrame, boolean last, SubFramebuffer framebuffer) {
        this.type = Type.NORMAL;
        this.pts = pts;
        this.framebuffer = framebuffer;
    }

    public void setEof() {
        type = Type.EOF;
    }

    public Type getType() {
        return type;
    }

    public SubFramebuffer getFramebuffer() {
        return framebuffer;
    }

    public long getPts() {
        return pts;
    }
}
