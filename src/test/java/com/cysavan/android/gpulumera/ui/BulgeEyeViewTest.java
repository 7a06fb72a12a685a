/*
 * Tests BulgeEyeView in BeautyHost on a generated photo where face detection fails. It checks that
 * the slider still enlarges two fixed eye marks on the preview, and that saveBitmap carries the
 * edit into the double-size working bitmap.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.render;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BulgeEyeViewTest {

    @Test
    public void withoutDetectionTheSliderEnlargesBothEyeMarksAndSaveKeepsIt() throws Exception {
        BeautyHost h = new BeautyHost();
        BulgeEyeView view = h.show(new BulgeEyeView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, h.progress, h.events));
        // Construction must report both a failed detection and a ready image.
        assertTrue(h.events.failed > 0 && h.events.ready > 0);
        Bitmap before = render(view);
        view.processBulgeEye(80);
        // Processing ends asynchronously, so the test polls until an onProcessed event has come.
        BeautyHost.await(() -> h.events.processed > 0);
        Bitmap after = render(view);
        assertTrue(view.saveBitmap());
        // The marks stand at 2/5 and 4/5 of the screen width, halfway down the area above the menu.
        h.assertEditedAround(before, after, 96, 160);
        // 192 is 4/5 of W 240, as 96 is 2/5, and 160 is half of H 320, since BeautyHost sets the
        // menu height to 0.
        h.assertEditedAround(before, after, 192, 160);
    }
}
