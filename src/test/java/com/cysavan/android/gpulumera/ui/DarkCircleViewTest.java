/*
 * Tests DarkCircleView in BeautyHost once face detection has failed on the generated photo. A drag
 * brushes the preview only along its path, undo and redo swap that change out and back, and
 * saveBitmap writes it into the working bitmap at the matching place.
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
public class DarkCircleViewTest {

    @Test
    public void afterDetectionFindsNoFaceTheBrushPaintsWhereDraggedUndoRedoAndSave() throws Exception {
        BeautyHost h = new BeautyHost();
        DarkCircleView view = h.show(new DarkCircleView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, h.progress, h.events));
        // Detection runs in the background; the brush is used only after its failure has been
        // reported.
        BeautyHost.await(() -> h.events.failed > 0);
        view.setProgress(20);
        Bitmap before = render(view);

        // The drag ends at (210, 180), so its midpoint (180, 175) lies on the stroke, while the
        // square around (40, 60) is far from it.
        BeautyHost.drag(view, 150, 170, 210, 180);
        Bitmap stroked = render(view);
        assertTrue(changed(before, stroked, around(180, 175, 10, 1)) > 200);
        assertEquals(0, changed(before, stroked, around(40, 60, 20, 1)));

        view.undo();
        // Undo must restore exactly the pixels from before the stroke, and redo exactly the
        // stroked ones.
        assertEquals(0, changed(before, render(view), around(180, 175, 10, 1)));
        view.redo();
        assertEquals(0, changed(stroked, render(view), around(180, 175, 10, 1)));

        assertTrue(view.saveBitmap());
        // savedChange scales the preview square by 2, since the working bitmap is 2W x 2H.
        assertTrue(h.savedChange(180, 175, 10) > 800);
        assertEquals(0, h.savedChange(40, 60, 20));
    }
}
