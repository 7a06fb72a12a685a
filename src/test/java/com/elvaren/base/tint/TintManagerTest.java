/*
 * Registers each kind of target TintManager colours, switches the mode, then checks each target.
 * Image views registered with true and plain drawables get a SRC_ATOP filter of the mode's primary
 * colour, an image view registered with false keeps no filter, the ripple takes the overlay
 * colour, and listeners hear the old and new mode. The second switch passes true and is checked
 * only after the main looper has run for a second.
 */
package com.elvaren.base.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.base.R;
import com.elvaren.base.ui.RippleRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TintManagerTest {

    /**
     * PorterDuffColorFilter equality compares colour and mode, so the expected filters must use
     * SRC_ATOP as well.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void modeChangeRecoloursRegisteredViewsRipplesAndListeners() {
        Context context = RuntimeEnvironment.getApplication();
        TintManager tintManager = new TintManager(context);
        ImageView colorized = new ImageView(context);
        ImageView ownColours = new ImageView(context);
        View withDrawable = new View(context);
        Drawable drawable = new ColorDrawable(0xffffffff);
        RippleRelativeLayout ripple = new RippleRelativeLayout(context);
        final List<String> changes = new ArrayList<>();

        // The boolean is what separates the two image views: colorized is registered with true and
        // ownColours with false.
        tintManager.setResources(colorized, 1, true, R.drawable.pic_btn_g, R.drawable.pic_btn_m);
        tintManager.setResources(ownColours, 1, false, R.drawable.pic_btn_g, R.drawable.btn_ic_back);
        tintManager.setDrawables(withDrawable, drawable);
        tintManager.attachRipple(ripple);
        tintManager.addModeListener(new TintManager.ModeListener() {
            @Override
            public void onModeChanged(TintManager.TintMode oldMode, TintManager.TintMode newMode) {
                changes.add(oldMode + ">" + newMode);
            }
        });

        // The first change reports CAMERA as the old mode, which is the starting one.
        tintManager.changeMode(TintManager.TintMode.BEAUTY, false);

        int beauty = TintManager.TintMode.BEAUTY.getPrimaryColor();
        assertEquals(tint(beauty), colorized.getDrawable().getColorFilter());
        assertNull(ownColours.getDrawable().getColorFilter());
        assertEquals(tint(beauty), drawable.getColorFilter());
        assertEquals(TintManager.TintMode.BEAUTY.getOverlayColor(), ripple.getRippleColor());
        assertEquals("[CAMERA>BEAUTY]", changes.toString());
        assertEquals(TintManager.TintMode.BEAUTY, tintManager.getMode());

        // Called with true, so the main looper is idled for 1 s before the VIDEO colour is
        // checked.
        tintManager.changeMode(TintManager.TintMode.VIDEO, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(tint(TintManager.TintMode.VIDEO.getPrimaryColor()), drawable.getColorFilter());
    }
}
