/*
 * Checks the manual face-lift brush on FaceLiftView. After the ready event and a strength of 20, a
 * horizontal drag must push the pixels near its path. Undo and redo must restore each render
 * exactly, and saveBitmap must carry the edit into the host's result.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.around;
import static com.cysavan.android.gpulumera.ui.BeautyHost.changed;
import static com.cysavan.android.gpulumera.ui.BeautyHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceLiftViewTest {

    @Test
    public void withoutPlayServicesTheManualBrushPushesWhereDraggedUndoRedoAndSave() throws Exception {
        BeautyHost h = new BeautyHost();
        FaceLiftView view = h.show(new FaceLiftView(h.activity, h.progress, h.events));
        view.setActivity(h.activity);
        view.setData(h.preview, new int[]{BeautyHost.W, BeautyHost.H}, 20, h.progress, false, h.events);
        BeautyHost.await(() -> h.events.ready > 0);
        view.setProgress(20);
        Bitmap before = render(view);

        // The drag runs 30 px to the right along y 160, so the checked area, centred at x 110,
        // lies on its path.
        BeautyHost.drag(view, 100, 160, 130, 160);
        Bitmap pushed = render(view);
        assertTrue(changed(before, pushed, around(110, 160, 20, 1)) > 200);

        view.undo();
        // Zero changed pixels means undo returns the exact pre-drag image, not a close match.
        assertEquals(0, changed(before, render(view), around(110, 160, 20, 1)));
        view.redo();
        assertEquals(0, changed(pushed, render(view), around(110, 160, 20, 1)));

        assertTrue(view.saveBitmap());
        h.assertEditedAround(before, pushed, 110, 160);
    }
}
