package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.stubs.server.StubServer;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.store.StoreItem;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.base.display.DisplayHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J2: the store page lists the filter store's filters; a premium one opens the purchase gate and stays locked. */
@RunWith(RobolectricTestRunner.class)
public class FilterStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;

    @After
    public void stop() {
        System.clearProperty(ServerConfig.PROPERTY);
        server.stop();
    }

    @Test
    public void storePageListsTheServersFiltersAndAPremiumOneStaysLocked() throws Exception {
        server = new StubServer(0, folder.getRoot()).start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterManager manager = FilterManager.getInstance(activity);
        for (int i = 0; i < 100 && !manager.isListReady(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(manager.isListReady());
        assertEquals(server.getBaseUrl() + "/filters/webps/", FilterManager.getBaseUrl());

        FilterStoreAdapter store = new FilterStoreAdapter(manager, DisplayHelper.getInstance(activity), false, activity);
        ArrayList<FilterAdapter> pages = new ArrayList<>();
        pages.add(store);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new FilterPagerAdapter(activity, pages, new RecyclerView.OnScrollListener() {
        }));
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((FilterPagerAdapter) pager.getAdapter()).getRecyclerView(0);

        // premium header, 2 preloaded premium rows, "more", best header, 5 best tiles
        assertEquals(10, store.getItemCount());
        assertEquals(6, store.getItemViewType(1));
        assertEquals(8, store.getItemViewType(3));
        View more = list.getLayoutManager().findViewByPosition(3);
        more.findViewById(R.id.ly_btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the two other premium filters come in and the "more" row goes
        assertEquals(11, store.getItemCount());
        View premium = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Film 1", ((TextView) premium.findViewById(R.id.tv_filter_stroe_premium)).getText().toString());

        // first tap selects it, the second asks to buy it; nothing unlocks it
        FilterVo film = (FilterVo) manager.getProposeFilters().get(0);
        premium.findViewById(R.id.btn_store_premium).performClick();
        assertEquals(film, manager.getSelectedFilter());
        premium.findViewById(R.id.btn_store_premium).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(film.needsDownload());
        assertFalse(manager.isSelectable(film));

        StoreItem.BestItem first = manager.getPremiumItems().get(0);
        assertEquals(1, first.getIndex());
        assertEquals("p_soft", first.getFilter().getFileKey());
    }
}
