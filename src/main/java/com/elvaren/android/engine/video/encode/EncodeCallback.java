package com.elvaren.android.engine.video.encode;

/**
 * Told the end of a collage export on the caller's handler: 1000 done, 2000 failed.
 */
public abstract class EncodeCallback implements Runnable {
    protected int result;

    public void setResult(int result) {
        this.result = result;
    }
}
