/*
 * Checks that LayoutSizes.prefsName and LayoutSizes.tag open the same SharedPreferences file: a
 * value written under one name is read back under the other.
 */
package com.elvaren.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutSizesTest {

    @Test
    public void prefsWrittenUnderPrefsNameAreReadUnderTag() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(LayoutSizes.tag);

        // commit writes synchronously, so the read below sees the value.
        context.getSharedPreferences(LayoutSizes.prefsName, 0).edit().putString("lastLoadedGif", "g1").commit();

        assertEquals("g1", context.getSharedPreferences(LayoutSizes.tag, Context.MODE_PRIVATE).getString("lastLoadedGif", null));
    }
}
