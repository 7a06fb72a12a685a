/*
 * Checks how DisplayHelper scales text and dp values against a 360 dp guide width. getInstance
 * keeps a shared instance in the static field, so each test clears it first to measure the screen
 * set by its own Config qualifiers.
 */
package com.elvaren.base.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvaren.base.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayHelperTest {

    @Before
    public void newHelper() {
        DisplayHelper.instance = null;
    }

    /** The helper measured this test's screen: later classes, on the default screen, build their own. */
    @After
    public void dropHelper() {
        DisplayHelper.instance = null;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-xhdpi")
    public void wideScreenScalesTextByWidthOver360dp() {
        DisplayHelper helper = DisplayHelper.getInstance(RuntimeEnvironment.getApplication());
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        helper.setTypefaceAndSize(null, R.dimen.custom_dialog_permission_title_font_size, view);

        assertTrue(helper.isCustomRatio());
        // 480 dp wide gives a ratio of 480 / 360 = 1.333, and the expected text size is round(32 ×
        // 480 / 360) = round(42.67) = 43 px.
        assertEquals(480 / 360f, helper.getRatio(), 0.001f);
        assertEquals(Math.round(32 * 480 / 360f), view.getTextSize(), 0.01f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void guideWidthKeepsLayoutSizes() {
        DisplayHelper helper = DisplayHelper.getInstance(RuntimeEnvironment.getApplication());
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setTextSize(10);

        helper.setTypefaceAndSize(null, R.dimen.custom_dialog_permission_title_font_size, view);

        // At exactly 360 dp no custom ratio applies, so jpDpToPx(10) is just 10 dp × xxhdpi
        // density 3 = 30 px.
        assertFalse(helper.isCustomRatio());
        assertEquals(30, view.getTextSize(), 0.01f);
        assertEquals(30, helper.jpDpToPx(10));
    }
}
