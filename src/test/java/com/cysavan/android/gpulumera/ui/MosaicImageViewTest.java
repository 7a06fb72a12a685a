/*
 * Exercises the mosaic brush from start to finish. Data is set and the ready event awaited; a drag
 * then pixelates along its path while a loupe is drawn. Undo and redo are sequenced through the
 * host's history counter. A second setData clears the strokes before an asynchronous save writes
 * into the working bitmap.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.cysavan.android.gpulumera.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicImageViewTest {

    @Test
    public void brushPixelatesWhereDraggedUndoRedoAndSaveIntoTheWorkingBitmap() throws Exception {
        BeautyHost h = new BeautyHost();
        MosaicImageView view = h.show(new MosaicImageView(h.activity));
        view.setData(h.preview, new int[]{BeautyHost.W, BeautyHost.H}, null, h.events, null);
        BeautyHost.await(() -> h.events.ready > 0);
        Bitmap before = BeautyHost.render(view);

        // While the finger is down the loupe shows the spot in the top corner away from it.
        Bitmap held = BeautyHost.drag(view, 60, 80, 70, 90);
        // The drag stays near the top-left, so the loupe must show in the 60 px square at the
        // top-right, 10 px in from the edges.
        assertTrue(BeautyHost.changed(before, held, new RectF(BeautyHost.W - 70, 10, BeautyHost.W - 10, 70)) > 3000);
        Bitmap stroked = BeautyHost.render(view);
        assertTrue(BeautyHost.changed(before, stroked, BeautyHost.around(70, 90, 10, 1)) > 100);
        // A spot far from the stroke must stay untouched, so the pixelation is limited to the
        // brush area.
        assertEquals(0, BeautyHost.changed(before, stroked, BeautyHost.around(200, 280, 20, 1)));

        view.undo();
        // Waiting for the history counter to reach 2, and later 3, ensures each render happens
        // only after the undo or redo has taken effect.
        BeautyHost.await(() -> h.events.history >= 2);
        assertEquals(0, BeautyHost.changed(before, BeautyHost.render(view), BeautyHost.around(70, 90, 10, 1)));
        view.redo();
        BeautyHost.await(() -> h.events.history >= 3);
        assertEquals(0, BeautyHost.changed(stroked, BeautyHost.render(view), BeautyHost.around(70, 90, 10, 1)));

        // Set up again, the tool starts with no strokes and takes a new one.
        view.setData(h.preview, new int[]{BeautyHost.W, BeautyHost.H}, null, h.events, null);
        BeautyHost.await(() -> h.events.ready >= 2);
        BeautyHost.drag(view, 60, 80, 70, 90);

        Bitmap[] saved = new Bitmap[1];
        view.saveBitmap(bitmap -> saved[0] = bitmap);
        BeautyHost.await(() -> saved[0] != null);
        // The save hands back the same AppConfig.resultBitmap object, so the edit is written into
        // it in place.
        assertSame(AppConfig.resultBitmap, saved[0]);
        assertTrue(h.savedChange(70, 90, 10) > 400);
        // In full-size coordinates the stroke spot must change by more than 400 pixels, while the
        // far spot stays identical.
        assertEquals(0, h.savedChange(200, 280, 20));
    }
}
