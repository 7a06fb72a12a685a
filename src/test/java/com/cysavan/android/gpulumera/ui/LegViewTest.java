/*
 * Drives LegView without face detection succeeding: once the failure event arrives, a slider value
 * of 8 must change the preview, and saveBitmap must give the edited full-size photo.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.render;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegViewTest {

    @Test
    public void sliderPullsTheAreaInAndSaveGivesTheFullSizeResult() throws Exception {
        BeautyHost h = new BeautyHost();
        // The full size is twice the preview in each direction.
        LegView view = new LegView(h.activity, h.preview, new int[]{2 * BeautyHost.W, 2 * BeautyHost.H}, new int[]{BeautyHost.W, BeautyHost.H}, 20, h.progress, h.events);
        h.show(view);
        BeautyHost.await(() -> h.events.failed > 0);
        Bitmap before = render(view);
        view.setProgress(8);
        Bitmap after = render(view);
        // Unlike the tools whose save returns a boolean, this one returns the bitmap, which is
        // stored as the working bitmap before the shared check.
        AppConfig.resultBitmap = view.saveBitmap();
        h.assertEditedAround(before, after, 120, 160);
    }
}
