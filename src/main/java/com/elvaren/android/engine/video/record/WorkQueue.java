package com.elvaren.android.engine.video.record;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded blocking queue of frames or GL work between threads.
 */
public class WorkQueue<T> extends LinkedBlockingDeque<T> {
    public WorkQueue(int capacity) {
        super(capacity);
    }

    public void enqueue(T item) throws InterruptedException {
        putLast(item);
    }
}
