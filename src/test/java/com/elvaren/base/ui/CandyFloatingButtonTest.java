/*
 * Checks CandyFloatingButton's images and its tap. setImages followed by refreshImage leaves a
 * layered drawable in iv_main, and a tap fires the click listener only after the main looper runs,
 * by which time the button is back at full scale.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvaren.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CandyFloatingButtonTest {

    @Test
    public void tapShowsImageAndClicksOnceShrunkBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CandyFloatingButton button = new CandyFloatingButton(activity);
        // Given a 100x100 size so that the touch at (50, 50) falls inside it.
        activity.setContentView(button, new FrameLayout.LayoutParams(100, 100));
        final AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.incrementAndGet();
            }
        });

        button.setImages(R.drawable.btn_ic_save, R.drawable.pic_btn_m);
        button.refreshImage();
        assertTrue(((ImageView) button.findViewById(R.id.iv_main)).getDrawable() instanceof LayerDrawable);

        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the centre, and the listener has still not fired when the
        // dispatch returns.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(0, clicks.get());

        // After 300 ms of looper time the click has fired once and scale x is back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, clicks.get());
        assertEquals(1f, button.getScaleX(), 0.001f);
    }
}
