/*
 * WaistView needs no detection: it reports ready exactly once by the time it is shown. A slider
 * value of 8 must then slim the preview around (120, 160), and saveBitmap must succeed and keep
 * the edit.
 */
package com.cysavan.android.gpulumera.ui;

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
public class WaistViewTest {

    @Test
    public void sliderSlimsTheWaistAroundTheAreaAndSaveKeepsIt() throws Exception {
        BeautyHost h = new BeautyHost();
        WaistView view = h.show(new WaistView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, 20, h.events));
        // This is checked without waiting, so the ready event must already have fired when the
        // view is shown.
        assertEquals(1, h.events.ready);
        Bitmap before = render(view);
        view.setProgress(8);
        Bitmap after = render(view);
        assertTrue(view.saveBitmap());
        h.assertEditedAround(before, after, 120, 160);
    }
}
