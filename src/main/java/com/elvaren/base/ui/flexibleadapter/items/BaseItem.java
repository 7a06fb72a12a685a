/*
 * Keeps the three flags that FlexibleAdapter reads, while isEnabled and release have fixed
 * defaults that subclasses may override.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the rows: shown, selectable and not draggable until told otherwise.
 */
public abstract class BaseItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    private boolean hidden = false;
    private boolean selectable = true;
    private boolean draggable = false;

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    /**
     * The adapter reads isHidden only when rows are inserted, so hiding a row that is already in
     * the list does not take it out.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public void release() {
    }
}
