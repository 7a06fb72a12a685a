package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** J1: a category page of the filter strip; a tap reaches the host, the selection is marked, a locked cell stays locked. */
@RunWith(RobolectricTestRunner.class)
public class FilterStripTest {

    @Test
    public void tapSelectsAFilterAndALockedCellShowsItsLock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FilterManager manager = FilterManager.getInstance(activity);
        FilterAdapter classic = new FilterAdapter(manager, DisplayHelper.getInstance(activity), 0, false);
        final ArrayList<Integer> taps = new ArrayList<>();
        classic.setClickListener(new FilterAdapter.FilterItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                taps.add(position);
            }

            @Override
            public FilterVo getFilterAt(View view, int position) {
                return null;
            }

            @Override
            public void onItemSelected(Integer item) {
            }

            @Override
            public boolean canSelect() {
                return false;
            }
        });
        ArrayList<FilterAdapter> pages = new ArrayList<>();
        pages.add(classic);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new FilterPagerAdapter(activity, pages, new RecyclerView.OnScrollListener() {
        }));
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = ((FilterPagerAdapter) pager.getAdapter()).getRecyclerView(0);

        // 8 classic filters and the settings button; the last filter is premium
        assertEquals(9, classic.getItemCount());
        View champagne = grid.getLayoutManager().findViewByPosition(1);
        champagne.findViewById(R.id.line_filter_item).performClick();
        assertEquals(Integer.valueOf(1), taps.get(0));

        FilterVo vo = (FilterVo) manager.getFilterList(0).getItems().get(1);
        manager.saveSelection(vo.getId(), vo);
        manager.setSelectedState(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, manager.getFilterList(0).getPosition());
        assertEquals(View.VISIBLE, grid.getLayoutManager().findViewByPosition(1).findViewById(R.id.v_sel).getVisibility());

        assertEquals(2, classic.getItemViewType(7));
        FilterVo locked = (FilterVo) manager.getFilterList(0).getItems().get(7);
        View lockCell = grid.getLayoutManager().findViewByPosition(7);
        assertEquals(View.VISIBLE, lockCell.findViewById(R.id.img_lock_bg).getVisibility());
        assertFalse(manager.isSelectable(locked));
        manager.showDownloadPopup(activity, locked, 0);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(manager.isSelectable(locked));
    }
}
