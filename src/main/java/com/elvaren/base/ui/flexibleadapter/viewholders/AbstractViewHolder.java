package com.elvaren.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;

/**
 * Holder of a {@link FlexibleAdapter} row. A touch that goes down on it (see
 * {@link #onTouch(View, MotionEvent)}, used on a drag handle) picks a draggable row up; the
 * adapter's drag then calls {@link #onDragStart(RecyclerView.ViewHolder)} and, when the row is
 * let go, {@link #onItemReleased(int)}. A tap on the row goes to the adapter's item click listener.
 */
public class AbstractViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

    protected final FlexibleAdapter adapter;

    public AbstractViewHolder(View itemView, FlexibleAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        if (adapter.itemClickListener != null) {
            itemView.setOnClickListener(this);
        }
    }

    /**
     * @param stickyHeader given by header holders; headers scroll with the list here (see
     *                     {@link FlexibleAdapter#setHeadersSticky(boolean)}), so it changes nothing
     */
    public AbstractViewHolder(View itemView, FlexibleAdapter adapter, boolean stickyHeader) {
        this(itemView, adapter);
    }

    public int getFlexiblePosition() {
        return getAdapterPosition();
    }

    /**
     * On a press, starts dragging the row when it is enabled and draggable; true when it did.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            IFlexible item = adapter.getItem(getFlexiblePosition());
            if (item != null && item.isEnabled() && item.isDraggable()) {
                return adapter.startDrag(this);
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        adapter.itemClickListener.onItemClick(getFlexiblePosition());
    }

    /** The row has been picked up: the adapter takes moves until it is released. */
    public void onDragStart(RecyclerView.ViewHolder holder) {
        adapter.setDragging(true);
    }

    /** The row has been let go at position. */
    public void onItemReleased(int position) {
        adapter.setDragging(false);
    }
}
