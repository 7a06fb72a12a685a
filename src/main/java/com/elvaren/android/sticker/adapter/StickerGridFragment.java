/*
 * Holds the adapter, click listener, header URL and footer height in fields so callers can set
 * them before the view exists; onCreateView builds a grid whose column count comes from the screen
 * width and the adapter's icon size, then reapplies the stored values. Each setter updates the
 * live views only while they exist, between onCreateView and onDestroyView. The adapter's footer
 * row spans the whole grid width.
 */
package com.elvaren.android.sticker.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvaren.android.sticker.R;
import com.elvaren.base.fragment.BaseFragment2;

/**
 * The bottom sheet's content: the header image of the shown pack and the grid of the current
 * sticker adapter (a pack's stickers or the recent ones). A spacer row as tall as the bar below
 * the sheet ends the grid.
 */
public class StickerGridFragment extends BaseFragment2 {
    /**
     * May be set before onCreateView; it is attached to the RecyclerView there.
     */
    private StickerAdapter adapter;
    private StickerAdapter.OnItemClickListener itemClickListener;
    private String headerUrl;
    /**
     * Footer height handed to the adapter, so the last rows can scroll clear of the bar below the
     * sheet.
     */
    private int bottomSize;
    private RecyclerView recyclerView;
    private ImageView headerImage;

    public void setBottomSize(int bottomSize) {
        this.bottomSize = bottomSize;
    }

    /**
     * Each new adapter gets the stored click listener and footer height, so swapping adapters
     * keeps both. Before onCreateView the adapter is only stored.
     */
    public void setAdapter(StickerAdapter adapter) {
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setOnItemClickListener(itemClickListener);
            adapter.setFooterProgress(bottomSize);
        }
        if (recyclerView != null) {
            recyclerView.setAdapter((RecyclerView.Adapter) adapter);
        }
    }

    public StickerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Stored as well as passed on, so an adapter set later receives the same listener.
     */
    public void setOnItemClickListener(StickerAdapter.OnItemClickListener listener) {
        itemClickListener = listener;
        if (adapter != null) {
            adapter.setOnItemClickListener(listener);
        }
    }

    public StickerAdapter.OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    /**
     * A null URL hides the header image; a non-null one shows it and loads it with Glide. Before
     * the view exists the URL is only kept for onCreateView.
     */
    public void setHeaderImage(String url) {
        headerUrl = url;
        if (headerImage != null) {
            headerImage.setVisibility(url == null ? View.GONE : View.VISIBLE);
            if (url != null) {
                Glide.with(this).load(url).into(headerImage);
            }
        }
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /** Follows the height of the bar below the sheet. */
    public void updateHeight(int height) {
        // Needs an adapter: without one the height is not stored either, so a later setAdapter
        // uses the previous bottomSize. An unchanged height skips the rebind.
        if (adapter != null && height != bottomSize) {
            bottomSize = height;
            adapter.setFooterProgress(height);
        }
    }

    public void commitTo(FragmentTransaction transaction, int containerId) {
        // Tagged with the class's simple name. commitAllowingStateLoss lets this run after the
        // activity has saved its state, and the change is then not part of that saved state.
        transaction.replace(containerId, this, getClass().getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_grid, container, false);
        headerImage = (ImageView) view.findViewById(R.id.iv_sticker_header);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_sticker_grid);
        // Columns are screen width divided by icon size, at least one: a 1080 px screen with 135
        // px icons gives 8. Both Math.max calls keep a zero icon size from dividing by zero.
        int iconSize = adapter != null ? adapter.getIconSize() : 1;
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Math.max(1, getResources().getDisplayMetrics().widthPixels / Math.max(1, iconSize)));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the RecyclerView's current adapter on every call, so the full-width footer
                // still works after setAdapter swaps adapters.
                RecyclerView.Adapter current = recyclerView.getAdapter();
                return current != null && current.getItemViewType(position) == R.layout.line_footer ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Reapplies the values stored before the view existed, now that recyclerView and
        // headerImage are set.
        setAdapter(adapter);
        setHeaderImage(headerUrl);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView let go of its views; nulling the fields
        // makes the setters skip view work until the next onCreateView.
        recyclerView.setAdapter(null);
        recyclerView = null;
        headerImage = null;
        super.onDestroyView();
    }
}
