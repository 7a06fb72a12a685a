/*
 * Applies a value of 10 in TiltView's starting mode, switches to mode 0 and applies 5. It then
 * checks that the preview changed and that saveBitmap replaced the working bitmap with an edit
 * around (60, 80). The order matters, because the second value only takes effect after the mode
 * switch.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.render;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltViewTest {

    @Test
    public void straightenThenKeystoneTurnsThePhotoAndSaveReplacesTheWorkingBitmap() throws Exception {
        BeautyHost h = new BeautyHost();
        TiltView view = h.show(new TiltView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, h.progress, 2));
        Bitmap before = render(view);
        view.setProgress(10);
        view.setMode(0);
        view.setProgress(5);
        Bitmap after = render(view);
        view.saveBitmap();
        h.assertEditedAround(before, after, 60, 80);
    }
}
