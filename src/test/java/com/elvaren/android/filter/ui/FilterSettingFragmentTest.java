/*
 * Runs FilterSettingFragment in a plain FragmentActivity against the shared FilterManager. Two
 * classic filters are liked and all but the first two are switched off. The test then flips
 * switches in the list, drags a favourite by its handle in edit mode, and saves through the Back
 * popup each time. The onClosed callback refreshes the manager's top items, and a manager got from
 * another context must read back the same favourites order and enabled set. Each step idles the
 * main looper so clicks, layout and dialogs settle before the next lookup.
 */
package com.elvaren.android.filter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Favourites reordered by their handle, a switch refused below two, Back asks to save, kept after a restart. */
@RunWith(RobolectricTestRunner.class)
public class FilterSettingFragmentTest {
    /**
     * The fragment's filter list, set once the fragment is added; the row and touch helpers read
     * it.
     */
    private RecyclerView list;

    private void idle() {
        // Runs the main looper and moves its clock 2 s, so posts delayed up to that long have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View row(int position) {
        // Returns null when the row at that adapter position is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** One touch on the list, then a frame (the row lays out again when it is picked up). */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void savePopup() {
        idle();
        // Clicks the positive button of the newest dialog; with no dialog shown, getLatestDialog
        // gives null and this throws.
        ShadowDialog.getLatestDialog().findViewById(com.elvaren.base.R.id.btn_posi).performClick();
        idle();
    }

    @Test
    public void favouritesReorderAndASwitchIsRefusedBelowTwoAndBothAreKept() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FilterManager manager = FilterManager.getInstance(activity);
        List<FilterVo> classic = manager.getFilters(0);
        manager.setLiked(classic.get(1), true);
        manager.setLiked(classic.get(2), true);
        // Starts at index 2, so only Original and Champagne stay enabled, while Champagne and
        // Midnight are the liked ones.
        for (int i = 2; i < classic.size(); i++) {
            classic.get(i).setEnabled(false);
        }
        FilterSettingFragment fragment = new FilterSettingFragment();
        fragment.setFilterManager(manager);
        fragment.setCallback(new FilterSettingFragment.Callback() {
            @Override
            public void onClosed() {
                // Refreshes the manager's top items whenever the fragment reports it has closed.
                manager.refreshTopItems();
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        list = activity.findViewById(R.id.lv_filters);

        // spacer, favourites header, Champagne (on), Midnight (off), spacer, classic header, ...: Original and Champagne are on
        row(2).findViewById(R.id.ly_filter_setting_functional).performClick();
        assertFalse(classic.get(1).isEnabled());
        // With Champagne off, only one classic filter is enabled, and Midnight's switch is
        // refused: it stays off and the toast shows the category-empty text.
        row(3).findViewById(R.id.ly_filter_setting_functional).performClick();
        assertFalse(classic.get(2).isEnabled());
        assertEquals(activity.getString(R.string.filter_setting_category_empty),
                ((TextView) activity.findViewById(R.id.tv_toast)).getText().toString());

        // edit mode: Champagne goes below Midnight by its handle, Back saves the order
        row(1).findViewById(R.id.btn_filter_setting_header_functional).performClick();
        idle();
        // Edit mode shows the drag handle on the favourite rows.
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.img_filter_setting_handler).getVisibility());
        Rect handle = new Rect();
        View functional = row(2).findViewById(R.id.ly_filter_setting_functional);
        functional.getDrawingRect(handle);
        list.offsetDescendantRectToMyCoords(functional, handle);
        // One row's height in pixels; moving by step + 10 carries Champagne past Midnight's top.
        float step = row(3).getTop() - row(2).getTop();
        touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY());
        // A short move of 10 px first, then the full move, each in its own frame.
        touch(MotionEvent.ACTION_MOVE, handle.centerX(), handle.centerY() + 10);
        touch(MotionEvent.ACTION_MOVE, handle.centerX(), handle.centerY() + step + 10);
        touch(MotionEvent.ACTION_UP, handle.centerX(), handle.centerY() + step + 10);
        idle();
        // True means the fragment handled Back itself and left a save popup for savePopup to
        // confirm.
        assertTrue(fragment.handleBackPress());
        savePopup();

        // Back again: the switched-off filter is saved and the panel closes
        assertTrue(fragment.handleBackPress());
        savePopup();
        // Favourites are read with category -2; the drag put Midnight first.
        assertEquals("[Midnight, Champagne]", namesOf(manager.getFilters(-2)));

        // A wrapper whose getApplicationContext returns itself gives getInstance a context that is
        // not the activity's application.
        FilterManager restarted = FilterManager.getInstance(new ContextWrapper(activity.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertEquals("[Midnight, Champagne]", namesOf(restarted.getFilters(-2)));
        // Champagne's switch-off survived, leaving Original as the only classic filter.
        assertEquals("[Original]", namesOf(restarted.getFilterList(0).getItems()));
    }

    private static String namesOf(List<?> filters) {
        // Joins the names with ", " inside brackets, so an empty list gives "[]"; each element
        // must be a FilterVo or the cast throws.
        StringBuilder names = new StringBuilder();
        for (Object vo : filters) {
            names.append(names.length() > 0 ? ", " : "").append(((FilterVo) vo).getName());
        }
        return "[" + names + "]";
    }
}
