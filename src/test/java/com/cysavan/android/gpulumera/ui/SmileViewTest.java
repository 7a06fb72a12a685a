/*
 * Checks SmileView's fallback when no face is found. The view is laid out taller than the photo,
 * and the failure dialog must show its title. A slider value of 8 must then lift the mouth corners
 * at the default handles, both in the preview and in the saved result.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.BeautyHost.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmileViewTest {

    @Test
    public void withoutAFaceTheSliderLiftsTheMouthCornersAtTheHandlesAndSaveKeepsIt() throws Exception {
        BeautyHost h = new BeautyHost();
        SmileView view = new SmileView(h.activity, h.preview, new int[]{BeautyHost.W, BeautyHost.H}, 20, h.progress, h.events);
        // The area is 120 px taller than the photo, which shows at y 60 of it.
        h.activity.setContentView(view, new ViewGroup.LayoutParams(BeautyHost.W, BeautyHost.H + 120));
        BeautyHost.await(() -> h.events.failed > 0);
        // When the failure event arrives, the latest dialog must be a CandyDialog that is still on
        // screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CandyDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's title view must hold the face-detection-failed title string.
        assertEquals(h.activity.getString(R.string.beauty_face_detect_failed_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        Bitmap before = render(view);
        view.setProgress(8);
        Bitmap after = render(view);
        assertTrue(view.saveBitmap());
        // The handles start at two thirds of the photo's height: the smile shows there and is saved there, not above.
        assertTrue(BeautyHost.changed(before, after, BeautyHost.around(120, 60 + 213, 40, 1)) > 200);
        // Saved coordinates are the photo's own, with no 60 px offset, so the check sits at y 213
        // and needs more than 800 changed pixels.
        assertTrue(h.savedChange(120, 213, 40) > 800);
        // Row 130 lies well above the handles, so it must come out identical.
        assertEquals(0, h.savedChange(120, 130, 20));
    }
}
