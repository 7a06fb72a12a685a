package com.elvaren.base.ui.flexibleadapter;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over rows that make their own holders ({@link IFlexible}); a row's layout
 * id is its view type. The list it shows holds the section headers too: with headers displayed,
 * the header of an {@link ISectionable} row is put before the first row of its section, once.
 * Rows can be dragged to another place ({@link #initialize()}), removed and restored, and the
 * list can ask for more rows when it is bound near its end.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String KEY_HEADERS_SHOWN = "FlexibleAdapter.headersShown";

    /**
     * Asked for the next rows when a row within the threshold of the end is bound.
     */
    public interface EndlessScrollListener {
        void onLoadMore();
    }

    /**
     * Told of a tap on a row.
     */
    public interface OnItemClickListener {
        boolean onItemClick(int position);
    }

    private final List<T> items = new ArrayList<>();
    private final List<T> scrollableHeaders = new ArrayList<>();
    private final SparseArray<T> removedItems = new SparseArray<>();
    private final SparseArray<T> typeItems = new SparseArray<>();
    private boolean displayHeaders = false;
    private boolean animateChanges = true;
    private boolean longPressDrag = false;
    private boolean dragging = false;
    private float itemRotation = 0;
    private EndlessScrollListener endlessListener;
    private T progressItem;
    private int endlessThreshold = 1;
    private boolean loading = false;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    public final OnItemClickListener itemClickListener;

    /**
     * @param listeners the host screen; kept when it is an {@link OnItemClickListener}
     */
    public FlexibleAdapter(List<T> items, Object listeners) {
        itemClickListener = listeners instanceof OnItemClickListener ? (OnItemClickListener) listeners : null;
        if (items != null) {
            insert(0, items);
        }
    }

    // ----- settings -----

    /**
     * Rows give ItemTouchHelper no swipe direction (no row is removed by a swipe), so this changes
     * nothing; it is kept for the callers' chains.
     */
    public FlexibleAdapter<T> setSwipeEnabled(boolean enabled) {
        return this;
    }

    /** Whether a long press picks a draggable row up (a drag handle works either way). */
    public FlexibleAdapter<T> setDragEnabled(boolean enabled) {
        longPressDrag = enabled;
        return this;
    }

    /** Headers always scroll with their rows here; every caller asks for that (false). */
    public FlexibleAdapter<T> setHeadersSticky(boolean sticky) {
        return this;
    }

    /** Whether RecyclerView animates a changed row (cross-fade) on notifyItemChanged. */
    public FlexibleAdapter<T> setAnimateChanges(boolean animate) {
        animateChanges = animate;
        applyAnimateChanges();
        return this;
    }

    /** Makes rows draggable: sets up the touch helper, attached to the adapter's RecyclerView. */
    public void initialize() {
        touchHelper = new ItemTouchHelper(new DragCallback());
        if (recyclerView != null) {
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /** Shows now the header of every section in the list that does not show it yet. */
    public void showAllItems() {
        for (int i = 0; i < items.size(); i++) {
            if (putHeader(i, items.get(i))) {
                notifyItemInserted(i);
                i++;
            }
        }
    }

    /**
     * True shows the section headers now and with the rows added later; false adds later rows
     * without them.
     */
    public void setDisplayHeaders(boolean display) {
        displayHeaders = display;
        if (display) {
            showAllItems();
        }
    }

    /** Rotation in degrees given to every row's view as it is bound. */
    public void setItemRotation(float rotation) {
        itemRotation = rotation;
    }

    /**
     * @param progressItem a row shown at the end while the next rows load, or null
     */
    public void setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        endlessListener = listener;
        this.progressItem = progressItem;
    }

    /** How many rows before the end binding one asks for more (default 1). */
    public void setEndlessScrollThreshold(int threshold) {
        endlessThreshold = threshold;
    }

    /** The rows asked for are in: drops the progress row, and the end may ask again. */
    public void onLoadMoreComplete() {
        loading = false;
        int position = progressItem != null ? items.indexOf(progressItem) : -1;
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    // ----- the list -----

    /** The list shown, headers included; changing it is up to the caller, notifying too. */
    public List<T> getCurrentItems() {
        return items;
    }

    /** The row at position, or null outside the list. */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** Replaces the rows; the scrollable headers still in the list stay on top. */
    public void updateDataSet(List<T> newItems) {
        scrollableHeaders.retainAll(items);
        items.clear();
        items.addAll(scrollableHeaders);
        insert(items.size(), newItems);
        notifyDataSetChanged();
    }

    /** Adds a row that stays at the top, under the ones added before, when the rows are replaced. */
    public void addScrollableHeader(T item) {
        scrollableHeaders.retainAll(items);
        scrollableHeaders.add(item);
        items.add(scrollableHeaders.size() - 1, item);
        notifyItemInserted(scrollableHeaders.size() - 1);
    }

    /** Inserts rows at position, with the headers of new sections when headers are displayed. */
    public void addItems(int position, List<T> newItems) {
        notifyItemRangeInserted(position, insert(position, newItems));
    }

    public void removeRange(int start, int count) {
        items.subList(start, start + count).clear();
        notifyItemRangeRemoved(start, count);
    }

    /** Removes the row at position; {@link #restoreItem(int)} puts it back. */
    public void removeItem(int position) {
        T item = getItem(position);
        if (item != null) {
            items.remove(position);
            removedItems.put(position, item);
            notifyItemRemoved(position);
        }
    }

    /** Puts back the row last removed from position. */
    public void restoreItem(int position) {
        T item = removedItems.get(position);
        if (item != null) {
            removedItems.remove(position);
            position = Math.min(position, items.size());
            items.add(position, item);
            notifyItemInserted(position);
        }
    }

    /** Lets every row free what it holds. */
    public void releaseItems() {
        for (T item : items) {
            item.release();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_HEADERS_SHOWN, displayHeaders);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        setDisplayHeaders(savedInstanceState.getBoolean(KEY_HEADERS_SHOWN, displayHeaders));
    }

    // ----- drag -----

    /** Whether the row held may move from one position to the other (default: yes). */
    public boolean canMoveItem(int fromPosition, int toPosition) {
        return true;
    }

    /** Whether the row held may take the place of the row at toPosition: a selectable one. */
    public boolean canDropOver(int fromPosition, int toPosition) {
        T target = getItem(toPosition);
        return target != null && target.isSelectable();
    }

    /** Picks the holder's row up; false when rows are not draggable ({@link #initialize()}). */
    public boolean startDrag(RecyclerView.ViewHolder holder) {
        if (touchHelper == null) {
            return false;
        }
        touchHelper.startDrag(holder);
        return true;
    }

    // ----- RecyclerView.Adapter -----

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        T item = items.get(position);
        typeItems.put(item.getLayoutId(), item);
        return item.getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return typeItems.get(viewType).createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        items.get(position).bindViewHolder(this, holder, position, payloads);
        holder.itemView.setRotation(itemRotation);
        if (endlessListener != null && !loading && position >= items.size() - endlessThreshold) {
            loading = true;
            // The list cannot change while RecyclerView binds: load after this pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (progressItem != null) {
                        items.add(progressItem);
                        notifyItemInserted(items.size() - 1);
                    }
                    endlessListener.onLoadMore();
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        applyAnimateChanges();
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (touchHelper != null) {
            touchHelper.attachToRecyclerView(null);
        }
        this.recyclerView = null;
    }

    // ----- inside -----

    private void applyAnimateChanges() {
        if (recyclerView != null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(animateChanges);
        }
    }

    /** Inserts the rows that are not hidden at position; returns how many rows went in. */
    private int insert(int position, List<T> newItems) {
        int at = position;
        for (T item : newItems) {
            if (item.isHidden()) {
                continue;
            }
            if (displayHeaders && putHeader(at, item)) {
                at++;
            }
            items.add(at++, item);
        }
        return at - position;
    }

    /** Puts the header of item at position unless it is hidden or already shown; true if it did. */
    @SuppressWarnings("unchecked")
    private boolean putHeader(int position, T item) {
        SectionHeader header = item instanceof ISectionable ? ((ISectionable) item).getHeader() : null;
        if (header == null || header.isHidden()) {
            return false;
        }
        for (T shown : items) {
            if (shown == header || header.equals(shown)) {
                return false;
            }
        }
        items.add(position, (T) header);
        return true;
    }

    /** Moves the rows that the touch helper drags, as far as the adapter allows. */
    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            T item = getItem(holder.getAdapterPosition());
            if (item == null || !item.isEnabled() || !item.isDraggable()) {
                return 0;
            }
            int directions = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                directions |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(directions, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return longPressDrag;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return FlexibleAdapter.this.canDropOver(current.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            int from = holder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (!dragging || !canMoveItem(from, to)) {
                return false;
            }
            items.add(to, items.remove(from));
            notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder instanceof AbstractViewHolder) {
                ((AbstractViewHolder) holder).onDragStart(holder);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            super.clearView(recyclerView, holder);
            if (holder instanceof AbstractViewHolder) {
                ((AbstractViewHolder) holder).onItemReleased(holder.getAdapterPosition());
            }
        }
    }
}
