/*
 * Unit of GL work; RenderThread calls prepare, draw(true) and finish, and calls cancel on quit.
 */
package com.elvaren.android.engine.video.ogles.core;

public interface GlWork {
    void prepare();

    boolean draw(boolean movieMode);

    void cancel();

    void finish();
}
