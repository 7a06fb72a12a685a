/*
 * Runs two EditDrawView tools under Robolectric with native graphics and compares BeautyHost
 * renders before and after each edit. Skin smoothing is set up on the shared
 * AppConfig.resultBitmap, waits for the host's ready event, applies a level through a completion
 * callback, and then writes the result back with drawToOrigin. The out-of-focus guide is checked
 * pixel by pixel after a radius and a point are set.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.H;
import static com.cysavan.android.gpulumera.ui.BeautyHost.W;
import static com.cysavan.android.gpulumera.ui.BeautyHost.changed;
import static com.cysavan.android.gpulumera.ui.BeautyHost.render;
import static org.junit.Assert.assertEquals;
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
public class EditDrawViewTest {

    @Test
    public void smoothingEvensOutTheGrainOfSkinOnlyAndIsDrawnIntoTheWorkingBitmap() throws Exception {
        BeautyHost h = new BeautyHost();
        // Grainy skin on the left half, grainy blue on the right.
        for (int y = 0; y < 2 * H; y++) {
            for (int x = 0; x < 2 * W; x++) {
                // For non-negative coordinates the remainder is 0 to 12, so each channel is offset
                // by -6 to 6; at x 1, y 2 it is (31 + 34) % 13 - 6 = -6.
                int grain = (x * 31 + y * 17) % 13 - 6;
                AppConfig.resultBitmap.setPixel(x, y, x < W ? 0xff000000 | (200 + grain) << 16 | (140 + grain) << 8 | (110 + grain) : 0xff000000 | (40 + grain) << 16 | (60 + grain) << 8 | (200 + grain));
            }
        }
        // This read-only copy is taken before the view touches the bitmap, so that what
        // drawToOrigin writes can be measured against it.
        Bitmap original = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        EditDrawView view = h.show(new EditDrawView(h.activity));
        view.setMode(EditDrawView.EditMode.SMOOTHSKIN, AppConfig.resultBitmap, W, H, h.events);
        BeautyHost.await(() -> h.events.ready > 0);
        Bitmap before = render(view);
        boolean[] done = {false};
        view.setSmoothSkinLevel(4, () -> done[0] = true);
        BeautyHost.await(() -> done[0]);
        // The assertions treat the 2W by 2H bitmap as shown in a W by H area, so the skin half
        // ends at x W/2; both rectangles keep 10 px clear of every edge and of the seam.
        RectF skin = new RectF(10, 10, W / 2 - 10, H - 10), blue = new RectF(W / 2 + 10, 10, W - 10, H - 10);
        Bitmap after = render(view);
        assertTrue(changed(before, after, skin) > 1000);
        // Zero changed pixels on the blue side means smoothing leaves colours outside the skin
        // range exactly as they were.
        assertEquals(0, changed(before, after, blue));

        view.drawToOrigin();
        // In full-size coordinates the skin fills x below W over the whole height, so this checks
        // the entire left half with a 20 px margin.
        assertTrue(changed(original, AppConfig.resultBitmap, new RectF(20, 20, W - 20, 2 * H - 20)) > 10000);
        assertEquals(0, changed(original, AppConfig.resultBitmap, new RectF(W + 20, 20, 2 * W - 20, 2 * H - 20)));
    }

    @Test
    public void outFocusGuideVeilsAllButACircleAroundThePoint() {
        BeautyHost h = new BeautyHost();
        EditDrawView view = h.show(new EditDrawView(h.activity));
        view.setMode(EditDrawView.EditMode.OUTFOCUSING, W, H);
        view.setFadeRadius(40);
        view.drawFadeGuide(60, 100);
        Bitmap shot = render(view);
        assertEquals(0, shot.getPixel(60, 100));
        // (180, 260) lies 200 px from the point (dx 120, dy 160), far past the radius of 40, so it
        // gets the translucent white veil, while the point itself stays fully transparent.
        assertEquals(0x90ffffff, shot.getPixel(180, 260));
    }
}
