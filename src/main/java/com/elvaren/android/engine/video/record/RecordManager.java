package com.elvaren.android.engine.video.record;

import com.elvaren.android.engine.video.ogles.core.MultiFramebuffer;
import com.elvaren.android.engine.video.ogles.core.SubFramebuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pool of framebuffers that captured frames wait in until they are encoded. The GL calls run
 * on the view's GL thread; frames may be handed back from any thread.
 */
public class RecordManager {
    private static final RecordManager instance = new RecordManager();
    private final MultiFramebuffer framebuffers = new MultiFramebuffer();
    private final List<SubFramebuffer> free = new ArrayList<SubFramebuffer>();

    public static RecordManager getInstance() {
        return instance;
    }

    public synchronized void init(int w, int h, boolean nearestFilter, int count) {
        free.clear();
        framebuffers.allocate(w, h, nearestFilter, count);
        framebuffers.unbind();
        for (int i = 0; i < count; i++) {
            free.add(new SubFramebuffer(framebuffers.getTextureIdAt(i), framebuffers.getFramebufferId(i), w, h));
        }
    }

    public synchronized boolean isReady() {
        return framebuffers.isAllocated();
    }

    public synchronized void releaseFramebuffers() {
        free.clear();
        framebuffers.destroy();
    }

    public synchronized int getFreeCount() {
        return free.size();
    }

    public synchronized SubFramebuffer obtainFramebuffer() {
        return free.isEmpty() ? null : free.remove(0);
    }

    public int getWidth() {
        return framebuffers.getWidth();
    }

    public int getHeight() {
        return framebuffers.getHeight();
    }

    public synchronized void recycleFramebuffer(SubFramebuffer fb, boolean front) {
        // A frame of a pool that was released meanwhile is dropped.
        if (fb != null && !free.contains(fb) && framebuffers.getTextureIdAt(0) != -1) {
            if (front) {
                free.add(0, fb);
            } else {
                free.add(fb);
            }
        }
    }

    public void release(SubFramebuffer fb, boolean front) {
        recycleFramebuffer(fb, front);
    }
}
