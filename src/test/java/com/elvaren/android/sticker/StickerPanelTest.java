package com.elvaren.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {
    private StickerHost host;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void panelPlacesASticker() {
        System.out.println(new java.util.Date() + " BEGIN");
        ActivityCameraInternal activity = host.start().get();
        System.out.println(new java.util.Date() + " STARTED");
        activity.findViewById(R.id.btn_sticker).performClick();
        StickerHost.idle(1000);
        StickerFragment panel = (StickerFragment) activity.getSupportFragmentManager().findFragmentByTag("StickerFragment");
        assertNotNull(panel);
        RecyclerView strip = (RecyclerView) panel.getView().findViewById(R.id.lv_sticker);
        System.out.println(new java.util.Date() + " STRIP " + strip.getAdapter().getItemCount() + " children " + strip.getChildCount() + " w " + strip.getWidth() + " h " + strip.getHeight());
        View third = strip.getChildAt(3);
        System.out.println("third " + third + " x " + third.getX() + " w " + third.getWidth());
        tap(strip, third.getX() + third.getWidth() / 2f, third.getY() + third.getHeight() / 2f);
        StickerHost.idle(1000);
        BottomSheetLayout sheet = (BottomSheetLayout) panel.getView().findViewById(R.id.ly_sticker_grid);
        System.out.println(new java.util.Date() + " SHEET " + sheet.getState());
        RecyclerView grid = (RecyclerView) sheet.findViewById(R.id.rv_sticker_grid);
        System.out.println(new java.util.Date() + " GRID " + grid.getAdapter().getItemCount() + " children " + grid.getChildCount());
        grid.getChildAt(1).performClick();
        StickerHost.waitFor(() -> panel.getStickerView().pieces.size() == 1);
        System.out.println(new java.util.Date() + " SHEET " + sheet.getState());
    }
}
