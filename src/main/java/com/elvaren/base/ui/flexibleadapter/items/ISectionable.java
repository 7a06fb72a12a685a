package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * A row that belongs to a section; rows with the same (equal) header form one section.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {

    SectionHeader getHeader();

    void setHeader(SectionHeader header);
}
