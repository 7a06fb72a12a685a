/*
 * Supplies a blank full-width row to the flexible adapter. Its height is resolved through
 * ToastTextStyler from fragment_filter_setting_spacer_height each time a holder is created.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.text.ToastTextStyler;

import java.util.List;

/**
 * Blank row of fixed height. Its view is built in code rather than inflated, which is why getLayoutId()
 * returns -1 instead of a layout resource.
 */
public class SpacerItem extends com.elvaren.base.ui.flexibleadapter.items.BaseItem<SpacerItem.SpacerViewHolder> {

    public SpacerItem() {
    }

    @Override
    public SpacerViewHolder createViewHolder(com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The view takes the inflater's context; the parent is not used to size it.
        View view = new View(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ToastTextStyler.getInstance2(inflater.getContext())
                        .getDimensionPx(R.dimen.fragment_filter_setting_spacer_height)));
        SpacerViewHolder spacerViewHolder = new SpacerViewHolder(view, adapter);
        return spacerViewHolder;
    }

    @Override
    public void bindViewHolder(com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter, SpacerViewHolder holder, int position, List payloads) {
    }

    @Override
    public int getLayoutId() {
        return -1;
    }

    @Override
    public boolean equals(Object object) {
        // A spacer never equals any object, itself included, so the adapter can never match it to
        // an existing item by equality.
        return false;
    }

    /**
     * Adds nothing beyond the base holder; it only wraps the plain spacer view.
     */
    public class SpacerViewHolder extends com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder {

        public SpacerViewHolder(View itemView, com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter) {
            super(itemView, adapter);
        }
    }
}
