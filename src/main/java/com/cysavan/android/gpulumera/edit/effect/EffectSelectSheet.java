package com.cysavan.android.gpulumera.edit.effect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.edit.logo.GridLayoutManagerWidthDisable;

/**
 * The sheet of the effect panel: a grid of the items of the chosen category (or the recent effects), shown in a
 * BottomSheetLayout.
 */
public class EffectSelectSheet extends Fragment {
    private static final int COLUMNS = 5;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManagerWidthDisable(getActivity(), COLUMNS));
        recyclerView.setBackgroundResource(com.cysavan.android.gpulumera.R.color.effect_item_normal);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /** Adds the sheet into the BottomSheetLayout of the given id. */
    public void show(FragmentTransaction transaction, int bottomSheetLayoutId) {
        transaction.add(bottomSheetLayoutId, this).commitAllowingStateLoss();
    }

    /** A download started: the grid shows the selection that is loading. */
    public void notifyLoading() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
