/*
 * Shows the gallery's photo grid in a RecyclerView backed by a FlexibleAdapter, with scrollable ad
 * headers, endless loading and rotation of visible tiles. The adapter and RecyclerView exist only
 * once onViewCreated has run setupRecyclerView. Before that, headers wait in pendingHeaders, a
 * scroll listener and alpha wait in fields, and the public getters and refresh methods return null
 * or 0, or do nothing. Loading more is delegated to ActivityAlbum.loadMoreImages, and a successful
 * native ad load re-binds every NativeAdItem row.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.elvaren.android.ad.AdManager;
import com.cysavan.android.gpulumera.R;
import com.elvaren.base.fragment.BaseFragment2;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.android.sticker.ui.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeAdFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment display photo list in gallery
 */
public class AlbumGridFragment extends BaseFragment2 implements FlexibleAdapter.EndlessScrollListener {

    /**
     * Number of grid columns, which is also the span a full-width row takes; 3 unless the
     * fragment's arguments carry "column_count".
     */
    private int columnCount = 3;
    /**
     * Static, so the value is shared by every instance; isEnabled and setEnabled read and write
     * it.
     */
    public static boolean enabled;

    /**
     * Headers added through addHeader before the view exists; onViewCreated moves them into the
     * adapter and clears the list.
     */
    private ArrayList<AdSource> pendingHeaders = new ArrayList<>();

    private FlexibleAdapter<com.elvaren.base.ui.flexibleadapter.items.BaseItem> adapter;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener = null;
    /**
     * -1 means no extra view type is forced to full width; setFullSpanViewType changes it.
     */
    private int fullSpanViewType = -1;
    private boolean visible = true;
    /**
     * Alpha held for a RecyclerView that does not exist yet; setupRecyclerView applies it.
     */
    private float alpha = 1;

    public static AlbumGridFragment newInstance() {
        return new AlbumGridFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count");
        }

        // Glide.get returns the app-wide instance, so the lower memory category affects every
        // Glide load in the app, and nothing here restores it.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_album_grid, container, false);
    }

    private void setupRecyclerView(Bundle savedInstanceState) {
        adapter = new FlexibleAdapter<com.elvaren.base.ui.flexibleadapter.items.BaseItem>(new ArrayList<com.elvaren.base.ui.flexibleadapter.items.BaseItem>(), getActivity());
        adapter.setAnimateChanges(visible).setDragEnabled(false).setHeadersSticky(false);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        // Re-attaches a listener passed to setScrollListener before the view was created.
        if (scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAlpha(alpha);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 1));

        adapter.showAllItems();
        adapter.setDisplayHeaders(true);
        // This fragment is the endless-scroll listener, so the adapter's load-more calls arrive at
        // onLoadMore; 4 is the threshold handed to the adapter.
        adapter.setEndlessScrollListener((FlexibleAdapter.EndlessScrollListener) this, (com.elvaren.base.ui.flexibleadapter.items.BaseItem) null);
        adapter.setEndlessScrollThreshold(4);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(savedInstanceState);

        // Headers queued by addHeader are moved in their queued order, then one full refresh
        // redraws the grid.
        if(pendingHeaders.size() > 0) {
            for (AdSource header : pendingHeaders) {
                adapter.addScrollableHeader(header);
            }
            pendingHeaders.clear();
            refresh();
            Logger.e("header 4");
        }

        AdManager.getInstance().loadAdxAd("YOUR_MOPUB_AD_UNIT_ID", new NativeAdFactory.NativeAdListener() {
            @Override
            public void onSuccess(String s, NativeAd nativeAd) {
                // On success, every current row that is a NativeAdItem is notified so it rebinds;
                // a failure changes nothing.
                if (adapter != null && adapter.getCurrentItems() != null) {
                    for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                        if (adapter.getItem(i) != null && adapter.getItem(i) instanceof NativeAdItem) {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }

    public void addHeader(AdSource header) {
        // Before the view exists the header is queued. After that, it goes straight into the
        // adapter and the whole list is redrawn.
        if(viewCreated){
            Logger.e("header 1");
            if(adapter != null){
                Logger.e("header 2");
                adapter.addScrollableHeader(header);
                adapter.notifyDataSetChanged();
            }
        }
        else{
            Logger.e("header 3");
            pendingHeaders.add(header);
        }
    }

    public List<com.elvaren.base.ui.flexibleadapter.items.BaseItem> getItems() {
        return adapter == null ? null : adapter.getCurrentItems();
    }

    public com.elvaren.base.ui.flexibleadapter.items.BaseItem getItem(int position) {
        return adapter == null ? null : adapter.getItem(position);
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void refreshAdItem(int pos) {
        // Bounds are checked before notifying: with 5 items, pos 5 or -1 is ignored, as is any row
        // that is not a NativeAdItem.
        if (adapter != null && pos >= 0 && adapter.getItemCount() > pos && adapter.getItem(pos) != null && adapter.getItem(pos) instanceof NativeAdItem) {
            adapter.notifyItemChanged(pos);
        }
    }

    public void setItems(ArrayList<com.elvaren.base.ui.flexibleadapter.items.BaseItem> list) {
        if (list != null && adapter != null) {
            // A null list, or a call before the adapter exists, is ignored.
            adapter.updateDataSet(list);
        }
    }

    public void removeItem(int position) {
        if (adapter != null) {
            adapter.removeItem(position);
        }
    }

    public void restoreItem(int position) {
        if (adapter != null) {
            adapter.restoreItem(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null) {
            adapter.onSaveInstanceState(outState);
        }

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            // putFragment stores a reference to this fragment under "active_fragment" so the
            // fragment manager can return the same instance from the saved state.
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        // The adapter is normally present here because onViewCreated, which builds it, runs before
        // onViewStateRestored.
        if (savedInstanceState != null && adapter != null) {
            adapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onLoadMore() {
        Logger.info("onLoadMore invoked!");

        if(getActivity() != null && getActivity() instanceof ActivityAlbum){
            ((ActivityAlbum)getActivity()).loadMoreImages();
        }

        if (adapter != null) {
            // Load-more is marked complete right after asking the activity, whether or not new
            // images were added by then.
            adapter.onLoadMoreComplete();
        }

    }

    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        // With a view present, the old listener is removed before the new one is added, so only
        // one is attached. Without a view, the listener is only stored for setupRecyclerView.
        if (recyclerView != null) {
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            recyclerView.addOnScrollListener(listener);
        }
        scrollListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager lm = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Regular tiles take one column. A row of fullSpanViewType, checked first, or an
                // album header takes every column, e.g. 3 of 3 with the default count. The adapter
                // is read lazily during layout, after setupRecyclerView has assigned it.
                int spanSize = 1;
                if(fullSpanViewType != -1 && adapter.getItemViewType(position) == fullSpanViewType)
                    return columnCount;
                switch (adapter.getItemViewType(position)) {
                    case R.layout.item_album_recycler_header:
                        spanSize = columnCount;
                        break;
                }
                return spanSize;
            }
        });
        return lm;
    }

    /**
     * Set span size for certain item view type to use all available columns.
     */
    public void setFullSpanViewType(int viewType) {
        fullSpanViewType = viewType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void setAlpha(float alpha){
        // With a view the alpha is applied at once; otherwise it is stored for setupRecyclerView.
        if(recyclerView != null)
            recyclerView.setAlpha(alpha);
        else
            this.alpha = alpha;
    }

    public void rotateVisibleItems(float rotation){
        if (adapter != null) {
            // The rotation is handed to the adapter. Only rows between the first and last visible
            // positions are animated, over 250 ms, and only if they are PhotoItem or
            // FacebookAdItem.
            adapter.setItemRotation(rotation);
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            for (int i = gridLayoutManager.findFirstVisibleItemPosition(); i <= gridLayoutManager.findLastVisibleItemPosition(); i++) {
                if (adapter.getItem(i) != null) {
                    if (adapter.getItem(i) instanceof PhotoItem) {
                        ((PhotoItem) adapter.getItem(i)).animateRotation(rotation, 250);
                    } else if (adapter.getItem(i) instanceof FacebookAdItem) {
                        ((FacebookAdItem) adapter.getItem(i)).animateRotation(rotation, 250);
                    }
                }
            }
        }
    }

    public void clearAll() {
        // Items are released first, and the count is read before the list is emptied so the
        // removal notice covers every row that was shown.
        if(adapter != null) adapter.releaseItems();
        if(pendingHeaders != null) pendingHeaders.clear();

        if (adapter != null) {
            if (adapter.getCurrentItems() != null) {
                int count = adapter.getItemCount();
                adapter.getCurrentItems().clear();
                adapter.notifyItemRangeRemoved(0, count);
            }
        }

        MemoryUtil.clear();
    }

    @Override
    public void releaseResources() {
        // Releases item resources and drops queued headers before calling the base implementation.
        if(adapter != null) adapter.releaseItems();
        if(pendingHeaders != null) pendingHeaders.clear();
        super.releaseResources();
    }
}
