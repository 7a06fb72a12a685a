package com.cysavan.android.gpulumera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appResourcesLoad() {
        assertEquals("GPU Lumera", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
