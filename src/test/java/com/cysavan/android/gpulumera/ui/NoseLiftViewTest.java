/*
 * With face detection failing, NoseLiftView falls back to a manual area. The test waits for the
 * failure event and moves the slider to 8. It then checks that both the preview and the saved
 * result changed around (120, 160).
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
public class NoseLiftViewTest {

    @Test
    public void withoutAFaceTheSliderSlimsTheNoseAtTheManualAreaAndSaveKeepsIt() throws Exception {
        BeautyHost h = new BeautyHost();
        NoseLiftView view = h.show(new NoseLiftView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, 20, h.progress, h.events));
        BeautyHost.await(() -> h.events.failed > 0);
        Bitmap before = render(view);
        // The value is applied at once, so the next render already shows the slimmed nose.
        view.setProgress(8);
        Bitmap after = render(view);
        assertTrue(view.saveBitmap());
        h.assertEditedAround(before, after, 120, 160);
    }
}
