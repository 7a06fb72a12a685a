/*
 * Runs FlexibleAdapter on a real RecyclerView inside a Robolectric activity. show() attaches the
 * adapter to a 480x800 list, idle() runs the main looper, and shown() reads the laid-out children,
 * so each assertion compares on-screen order. Rows join sections through ISectionable, and each
 * header draws through a Row of its own name. The tests cover showing, removing, re-adding and
 * restoring headers, a scrollable header with removal and restore, touch dragging, and endless
 * loading.
 */
package com.elvaren.base.ui.flexibleadapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.base.ui.flexibleadapter.items.AbstractItem;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The adapter on a RecyclerView of 100 px rows, used the way the filter settings and the album use it. */
@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {

    /** A text row; a row without a header draws itself as "_" with view type -1, like the settings spacer. */
    static class Row extends BaseItem<AbstractViewHolder> implements ISectionable<AbstractViewHolder> {
        final String name;
        /**
         * Mutable so that setHeader can change it. A null header makes the row a spacer with
         * layout id -1.
         */
        SectionHeader header;

        Row(String name, SectionHeader header) {
            this.name = name;
            this.header = header;
        }

        @Override
        public int getLayoutId() {
            // Spacers return -1 and sectioned rows return 1, so the two differ from each other and
            // from headers, which return 2.
            return header == null ? -1 : 1;
        }

        @Override
        public AbstractViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            // Every row is 100 px high across the full width, so row i spans y = 100*i to
            // 100*(i+1); the drag tests address rows by these bands.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            AbstractViewHolder holder = new AbstractViewHolder(view, adapter);
            // The holder is registered as the row's touch listener, which is how the drag tests'
            // touches reach it.
            view.setOnTouchListener(holder);
            return holder;
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, AbstractViewHolder holder, int position, List payloads) {
            ((TextView) holder.itemView).setText(name);
        }

        @Override
        public SectionHeader getHeader() {
            return header;
        }

        @Override
        public void setHeader(SectionHeader header) {
            this.header = header;
        }
    }

    static class Header extends AbstractItem<AbstractViewHolder> {
        final Row look;

        Header(String name) {
            // The header's look is a Row that names this header, so the header creates and binds
            // its view exactly as a row of that name would.
            look = new Row(name, this);
        }

        @Override
        public int getLayoutId() {
            return 2;
        }

        @Override
        public AbstractViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return look.createViewHolder(adapter, inflater, parent);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, AbstractViewHolder holder, int position, List payloads) {
            look.bindViewHolder(adapter, holder, position, payloads);
        }

        @Override
        public boolean equals(Object o) {
            // Two headers are equal when their looks carry the same name, whatever object they
            // are.
            return o instanceof Header && ((Header) o).look.name.equals(look.name);
        }
    }

    private RecyclerView recyclerView;

    private RecyclerView show(FlexibleAdapter<Row> adapter) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // 800 px holds eight 100 px rows, so every list here is fully laid out and shown() sees
        // all of it.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(480, 800));
        idle();
        return recyclerView;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The names of the rows on screen, top to bottom. */
    private String shown() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            // Each child is cast to TextView, as Row creates them; the names are joined by single
            // spaces.
            names.append(names.length() > 0 ? " " : "").append(((TextView) recyclerView.getChildAt(i)).getText());
        }
        return names.toString();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x = 50 falls inside the 480 px width. The last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        recyclerView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses the row at y, moves it by dy and lets it go. */
    private void drag(float y, float dy) {
        touch(MotionEvent.ACTION_DOWN, y);
        // A short 10 px move comes before the full one, so the row travels in two steps before
        // release.
        touch(MotionEvent.ACTION_MOVE, y + 10);
        touch(MotionEvent.ACTION_MOVE, y + dy);
        touch(MotionEvent.ACTION_UP, y + dy);
        idle();
    }

    @Test
    public void headersStandBeforeTheFirstRowOfTheirSectionAndComeBackWithAddedRows() {
        Header classic = new Header("C");
        Header selfie = new Header("S");
        Header unique = new Header("U");
        // U is hidden, so after headers are turned on it is expected to stay off screen while its
        // row u1 still shows.
        unique.setHidden(true);
        List<Row> rows = Arrays.asList(new Row("_", null), new Row("c1", classic), new Row("c2", classic),
                new Row("_", null), new Row("s1", selfie), new Row("u1", unique));
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(rows, null);
        show(adapter);
        assertEquals("_ c1 c2 _ s1 u1", shown());

        // Headers appear only after both calls. C and S then stand before c1 and s1, and the
        // spacer rows keep their places.
        adapter.showAllItems();
        adapter.setDisplayHeaders(true);
        idle();
        assertEquals("_ C c1 c2 _ S s1 u1", shown());

        // The settings' edit mode: the sections after the first go, then come back with their header.
        adapter.removeRange(4, 4);
        idle();
        // Adapter position 4 is the second spacer in "_ C c1 c2 _ S s1 u1", so removing four items
        // from there takes _, S, s1 and u1.
        assertEquals("_ C c1 c2", shown());
        // Puts the spacer and s1 (source indexes 3 and 4) back at position 4. S is expected to
        // return before s1 without being added.
        adapter.addItems(4, new ArrayList<>(rows.subList(3, 5)));
        idle();
        assertEquals("_ C c1 c2 _ S s1", shown());

        // A new adapter restored from the saved state shows the headers too.
        Bundle state = new Bundle();
        adapter.onSaveInstanceState(state);
        // The restored adapter starts with s1 alone; the saved state is expected to bring its
        // header back, giving two items.
        FlexibleAdapter<Row> restored = new FlexibleAdapter<>(rows.subList(4, 5), null);
        restored.onRestoreInstanceState(state);
        assertEquals(2, restored.getItemCount());
    }

    @Test
    public void scrollableHeaderStaysOnTopWhenRowsAreReplacedAndRemovedRowsComeBack() {
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(new ArrayList<Row>(), null);
        show(adapter);
        adapter.setDisplayHeaders(true);
        // The scrollable header sits above all sections and must stay first when updateDataSet
        // replaces the rows.
        adapter.addScrollableHeader(new Row("top", null));
        Header day = new Header("D");
        adapter.updateDataSet(Arrays.asList(new Row("p1", day), new Row("p2", day), new Row("p3", day)));
        idle();
        assertEquals("top D p1 p2 p3", shown());

        // Positions include top and D: top 0, D 1, p1 2, p2 3, p3 4. Removing 3 before 2 takes p2
        // and then p1 without shifting the second target.
        adapter.removeItem(3);
        adapter.removeItem(2);
        idle();
        assertEquals("top D p3", shown());
        // Restoring 2 and then 3 undoes the removals in reverse, putting p1 and then p2 back at
        // their old positions.
        adapter.restoreItem(2);
        adapter.restoreItem(3);
        idle();
        assertEquals("top D p1 p2 p3", shown());
    }

    @Test
    public void aDraggableRowMovesByItsHandleButNotOverAHeaderThatCannotBeSelected() {
        Header favourites = new Header("F");
        Header classic = new Header("C");
        classic.setSelectable(false);
        List<Row> rows = new ArrayList<>();
        for (String name : new String[]{"f1", "f2", "f3"}) {
            rows.add(new Row(name, favourites));
            rows.get(rows.size() - 1).setDraggable(true);
        }
        rows.add(new Row("c1", classic));
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(rows, null);
        // Drag is off for the adapter as a whole, yet the first drag below is still expected to
        // move f1.
        adapter.setDragEnabled(false);
        adapter.initialize();
        show(adapter);
        adapter.setDisplayHeaders(true);
        idle();
        assertEquals("F f1 f2 f3 C c1", shown());

        // Bands: F 0-100, f1 100-200, f2 200-300, f3 300-400, C 400-500, c1 500-600. Pressing at
        // 150 takes f1, and ending at 260 lands on f2, so the two swap.
        drag(150, 110);
        assertEquals("F f2 f1 f3 C c1", shown());

        // f3 cannot go over the classic header, and the header itself is not draggable.
        drag(350, 110);
        // y 350 is f3, and ending at 460 lies in C's band, so the order must not change. The next
        // drag presses C itself at 450.
        assertEquals("F f2 f1 f3 C c1", shown());
        drag(450, -110);
        assertEquals("F f2 f1 f3 C c1", shown());
    }

    @Test
    public void theEndAsksForMoreRowsOnceUntilTheLoadIsComplete() {
        // A one-element array lets the anonymous listener count its calls.
        final int[] asked = {0};
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            rows.add(new Row("r" + i, null));
        }
        FlexibleAdapter<Row> adapter = new FlexibleAdapter<>(rows, null);
        adapter.setEndlessScrollListener(new FlexibleAdapter.EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                asked[0]++;
            }
        }, new Row("loading", null));
        adapter.setEndlessScrollThreshold(4);
        show(adapter);
        assertEquals(0, asked[0]);

        recyclerView.scrollToPosition(19);
        idle();
        recyclerView.scrollToPosition(15);
        idle();
        recyclerView.scrollToPosition(20);
        idle();
        // Positions 19, 15 and 20 all lie within 4 of the end, yet only one request is expected
        // while that load is pending.
        assertEquals(1, asked[0]);
        // The progress row given to setEndlessScrollListener is expected at position 20, just
        // after the last data row.
        assertEquals("loading", ((Row) adapter.getItem(20)).name);

        adapter.onLoadMoreComplete();
        adapter.addItems(20, Arrays.asList(new Row("r20", null), new Row("r21", null)));
        recyclerView.scrollToPosition(21);
        idle();
        // After onLoadMoreComplete, the scroll to 21 is expected to ask again, making two
        // requests.
        assertEquals(2, asked[0]);
        // 22 data rows plus the progress row make 23.
        assertEquals(23, adapter.getItemCount());
    }
}
