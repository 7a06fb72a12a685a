/*
 * Launches the camera screen through ProgramStart, with shadows for the GL caps and the device
 * camera, and works the pages of the filter strip's ViewPager. A tap on a classic cell must set
 * the same FilterVo on the camera screen and the manager, and swap the preview's shader. A tap on
 * a locked cell shows a dialog and keeps the current filter, while a long press likes a filter and
 * shows the favourites page. The line button opens the settings list, which Back closes without
 * finishing the activity.
 */
package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The camera screen's filter strip; a tap filters the preview, a locked cell stays locked, settings open from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlCapsShadow.class, ProgramStart.DeviceCamera.class})
public class FilterStripTest {

    @Test
    public void aTapFiltersThePreviewALockedFilterStaysLockedALongPressLikes() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityCameraInternal camera = ProgramStart.launch(ActivityCameraInternal.class, launcher);
        FilterManager manager = FilterManager.getInstance(camera);
        ViewPager strip = camera.findViewById(com.cysavan.android.gpulumera.R.id.vp_filter);
        View favourites = ((FilterPagerAdapter) strip.getAdapter()).getRecyclerView(0);
        // With no liked filters, the favourites page's list is hidden.
        assertEquals(View.GONE, favourites.getVisibility());
        strip.setCurrentItem(1);
        ProgramStart.idle(strip);
        RecyclerView classic = ((FilterPagerAdapter) strip.getAdapter()).getRecyclerView(1);
        GLTextureAll preview = (GLTextureAll) ((ViewGroup) camera.findViewById(com.cysavan.android.gpulumera.R.id.layout_preview)).getChildAt(0);
        // Kept to compare by identity after the tap, which must install a different Filter object.
        Filter unfiltered = preview.getShader();

        classic.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Two camera frames let the preview apply the selected filter before its shader is
        // checked.
        ProgramStart.deliverFrames(camera, 2);
        FilterVo champagne = manager.getFilters(0).get(1);
        assertSame(champagne, camera.getCurrentFilter());
        assertSame(champagne, manager.getSelectedFilter());
        assertNotSame(unfiltered, preview.getShader());
        assertEquals(View.VISIBLE, camera.findViewById(com.cysavan.android.gpulumera.R.id.filter_down).getVisibility());

        // Scrolls far enough that positions 5 to 8 have view holders;
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        classic.scrollToPosition(8);
        ProgramStart.idle(strip);
        classic.findViewHolderForAdapterPosition(7).itemView.performClick();
        // A locked cell opens a dialog and leaves Champagne current.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertSame(champagne, camera.getCurrentFilter());

        classic.findViewHolderForAdapterPosition(5).itemView.performLongClick();
        ProgramStart.idle(strip);
        // The liked Monogram comes first in the favourites (category -2), and the favourites page
        // becomes visible.
        assertEquals("Monogram", manager.getFilters(-2).get(0).getName());
        assertEquals(2, ((RecyclerView) favourites).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, favourites.getVisibility());

        classic.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.btn_line_filter).performClick();
        ProgramStart.idle(strip);
        assertNotNull(camera.findViewById(R.id.lv_filters));
        camera.onBackPressed();
        ProgramStart.idle(strip);
        // A real 200 ms pause between two idles lets work timed by the wall clock finish before
        // the list is looked up again.
        Thread.sleep(200);
        ProgramStart.idle(strip);
        assertNull(camera.findViewById(R.id.lv_filters));
        // Back closed only the settings panel; the activity is still running.
        assertFalse(camera.isFinishing());
    }
}
