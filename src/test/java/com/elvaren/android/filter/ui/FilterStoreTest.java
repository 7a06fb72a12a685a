package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.stubs.server.StubServer;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.store.StoreItem;
import com.elvaren.android.server.ServerConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** The store page lists the filter store's filters; a premium one opens the purchase gate and stays locked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlCapsShadow.class, ProgramStart.DeviceCamera.class})
public class FilterStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @After
    public void stop() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    /** The row at position, scrolled into the page. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        ProgramStart.idle(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void storePageListsTheServersFiltersAndAPremiumOneStaysLocked() throws Exception {
        server = new StubServer(0, folder.getRoot()).start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityCameraInternal camera = ProgramStart.launch(ActivityCameraInternal.class, launcher);
        FilterManager manager = FilterManager.getInstance(camera);
        for (int i = 0; i < 100 && !manager.isListReady(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isListReady());
        assertEquals(server.getBaseUrl() + "/filters/webps/", FilterManager.getBaseUrl());

        // the camera screen's strip: the store page comes after the favourites and the three categories
        ViewPager strip = camera.findViewById(com.cysavan.android.gpulumera.R.id.vp_filter);
        strip.setCurrentItem(4);
        ProgramStart.idle(strip);
        RecyclerView list = ((FilterPagerAdapter) strip.getAdapter()).getRecyclerView(4);
        FilterStoreAdapter store = (FilterStoreAdapter) list.getAdapter();

        // premium header, 2 preloaded premium rows, "more", best header, 5 best tiles
        assertEquals(10, store.getItemCount());
        assertEquals(6, store.getItemViewType(1));
        assertEquals(8, store.getItemViewType(3));
        row(list, 3).findViewById(R.id.ly_btn_more).performClick();
        // the two other premium filters come in and the "more" row goes
        assertEquals(11, store.getItemCount());
        View premium = row(list, 1);
        assertEquals("Film 1", ((TextView) premium.findViewById(R.id.tv_filter_stroe_premium)).getText().toString());

        // first tap selects it, the second asks to buy it; nothing unlocks it
        FilterVo film = (FilterVo) manager.getProposeFilters().get(0);
        premium.findViewById(R.id.btn_store_premium).performClick();
        assertEquals(film, manager.getSelectedFilter());
        premium.findViewById(R.id.btn_store_premium).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(film.needsDownload());
        assertFalse(manager.isSelectable(film));
        // the camera screen opened again keeps the kept filter, not the store's locked highlight
        ProgramStart.launch(ActivityCameraInternal.class, launcher);
        assertEquals("Original", manager.getSelectedFilter().getId());
        assertEquals("0:Original", camera.getSharedPreferences("filters", 0).getString("selected", null));

        StoreItem.BestItem first = manager.getPremiumItems().get(0);
        assertEquals(1, first.getIndex());
        assertEquals("p_soft", first.getFilter().getFileKey());
    }
}
