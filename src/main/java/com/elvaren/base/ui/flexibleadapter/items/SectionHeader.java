package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * The header row of a section. The adapter shows it before the first row whose
 * {@link ISectionable#getHeader()} it is.
 */
public interface SectionHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
