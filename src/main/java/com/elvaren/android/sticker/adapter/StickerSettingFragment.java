/*
 * Shows the sticker list in a four-column grid and calls the done listener from both the done
 * button and back. The list and listener come from setStickers, normally before the view exists;
 * onCreateView then builds the grid and refresh swaps in a new StickerSettingAdapter, releasing
 * the old one each time. The done text takes the tint manager's colour if one was set.
 */
package com.elvaren.android.sticker.adapter;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.fragment.BaseFragment2;
import com.elvaren.base.tint.TintManager;

import java.util.ArrayList;

/**
 * Sticker settings: a grid of the packs where a tap hides a pack from the strip or shows it again
 * (StickerSettingAdapter flips the item's visible flag). Done or back hands over to the panel,
 * which filters its strip and saves the hidden packs.
 */
public class StickerSettingFragment extends BaseFragment2 {
    /**
     * The caller's list; it is handed to the adapter as is, so flags changed in settings are seen
     * by whoever owns the list.
     */
    private ArrayList<StickerItem> stickers;
    private View.OnClickListener doneListener;
    private TintManager tintManager;
    private StickerSettingAdapter adapter;
    private RecyclerView recyclerView;

    public void setStickers(ArrayList<StickerItem> stickers, View.OnClickListener doneListener) {
        this.stickers = stickers;
        this.doneListener = doneListener;
    }

    public void setTintManager(TintManager tintManager) {
        this.tintManager = tintManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_setting, container, false);
        TextView done = (TextView) view.findViewById(R.id.tv_sticker_setting_done);
        if (tintManager != null) {
            done.setTextColor(tintManager.getColor());
        }
        // The listener is read at click time, so a later setStickers call takes effect without
        // rebuilding the view.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneListener != null) {
                    doneListener.onClick(v);
                }
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_sticker_setting);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Any row whose type is not the sticker cell spans all four columns; with no
                // adapter yet, each row takes one column.
                return adapter != null && adapter.getItemViewType(position) != R.layout.line_sticker_setting ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Shows a list set before the view was created.
        refresh();
        return view;
    }

    /** Rebuilds the grid from the current list. */
    public void refresh() {
        // Does nothing until view, list and context all exist. Otherwise the old adapter is
        // released before a new one replaces it, so only one is ever held.
        if (recyclerView != null && stickers != null && getContext() != null) {
            if (adapter != null) {
                adapter.release();
            }
            adapter = new StickerSettingAdapter(getContext(), stickers, ContextCompat.getDrawable(getContext(), R.drawable.sticker_hidden));
            recyclerView.setAdapter(adapter);
        }
    }

    /** Back closes the settings like done, so the strip follows the changes. */
    public boolean onBackPressed() {
        if (doneListener != null) {
            doneListener.onClick(getView());
        }
        // Always consumed, so the host does not also run its default back action; the listener
        // gets the root view, which is null once the view is destroyed.
        return true;
    }

    @Override
    public void onDestroyView() {
        // Released with the view, matching refresh, which creates adapters only while the view
        // exists.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        super.onDestroyView();
    }
}
