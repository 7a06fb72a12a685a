/*
 * Stretches a band in SpringImageView through its call sequence: position the bars, start the
 * spring with an amount, process it, then stop moving. It checks that the photo changed and that
 * undo and redo restore each render exactly once the history counter moves. It also checks that
 * the saved bitmap is taller, with its top rows unchanged.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.changed;
import static com.cysavan.android.gpulumera.ui.BeautyHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpringImageViewTest {

    @Test
    public void stretchingTheBandBetweenTheBarsMakesThePhotoTallerUndoRedoAndSave() throws Exception {
        BeautyHost h = new BeautyHost();
        SpringImageView view = h.show(new SpringImageView(h.activity, h.original, 0, new int[]{BeautyHost.W, BeautyHost.H}, 0, 0x8000ff00, h.progress, h.events));
        RectF all = new RectF(0, 0, BeautyHost.W, BeautyHost.H);
        Bitmap before = render(view);
        view.setPosition(100, 180, 0);
        // The 30 given here is the growth of the band in preview rows, which the saved-height
        // check relies on.
        view.initSpring(30);
        view.processSpring(true, true);
        view.setMoving(false, 100, 180, true);
        Bitmap stretched = render(view);
        assertTrue(changed(before, stretched, all) > 10000);

        view.undo();
        // The history counter reaching 3 after undo, and 4 after redo, marks when each change has
        // been applied and can be rendered.
        BeautyHost.await(() -> h.events.history >= 3);
        assertEquals(0, changed(before, render(view), all));
        view.redo();
        BeautyHost.await(() -> h.events.history >= 4);
        assertEquals(0, changed(stretched, render(view), all));

        Bitmap saved = view.saveBitmap();
        // Above the band the photo stays as it was; the band grew by 30 preview rows.
        int w = h.original.getWidth(), grown = saved.getHeight() - h.original.getHeight();
        // 30 preview rows must add more than 60 rows to the full-size photo, so the stretch is
        // scaled up from preview to original size.
        assertTrue(grown > 60);
        RectF band = new RectF(0, 0, w, 60);
        // Rows 0 to 59 lie above the band, so when cropped from both bitmaps they must match pixel
        // for pixel.
        assertEquals(0, changed(Bitmap.createBitmap(saved, 0, 0, w, 60), Bitmap.createBitmap(h.original, 0, 0, w, 60), band));
    }
}
