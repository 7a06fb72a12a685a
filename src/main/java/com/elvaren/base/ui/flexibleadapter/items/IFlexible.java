package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * A row of a {@link FlexibleAdapter}. Its layout id is its view type; the adapter asks a row of
 * that type for the holder and then has each row bind itself.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> extends IItem {

    int getLayoutId();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    /** Frees what the row holds (an ad, a bitmap); called by {@link FlexibleAdapter#releaseItems()}. */
    void release();
}
