/*
 * Displays one store tab as a two-column grid of sticker entries backed by a shared
 * StickerStoreAdapter. setup must run before the view is created, because onCreateView wires the
 * adapter's click and ad-retry callbacks and hands the adapter to the RecyclerView. Scrolling
 * reports the current offset to the tab listener and periodically clears Glide's memory cache, and
 * failed ad rows are rebound after a delay. Scroll requests made before the view exists are held
 * and applied, with a click report, on the next resume, and release tears down the grid.
 */
package com.elvaren.android.sticker.store;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.android.sticker.ui.BaseTabFragment;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;

public class StoreContentFragment extends BaseTabFragment {
    private Activity activity;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private StickerStoreAdapter adapter;
    private StoreContentFragment.ContentListener listener;
    /**
     * Passed through unchanged as the third argument of every onTabScrolled report.
     */
    private int scrollPosition = -1;
    private int pageIndex = 0;
    /**
     * Last vertical offset in pixels, refreshed on each scroll event and by smoothScrollToTop and
     * onTabSelected.
     */
    private int scrollOffset = 0;
    /**
     * True while a cache clear may still fire in the current 5000px band; the scroll listener
     * flips it.
     */
    private boolean glideActive = true;
    /**
     * Index waiting for the view to exist; -1 means none.
     */
    private int pendingScroll = -1;
    /**
     * The callback ignores messages; the handler is only used to post delayed ad reloads.
     */
    private WeakHandler handler = new WeakHandler(new WeakHandler.HandlerCallback() {
        @Override
        public void onMessage(Message msg) {
        }
    });

    public StoreContentFragment() {
    }

    public void setup(Activity activity, int pageIndex, StickerStoreAdapter adapter, StoreContentFragment.ContentListener listener, int scrollPosition) {
        this.activity = activity;
        this.adapter = adapter;
        this.listener = listener;
        this.scrollPosition = scrollPosition;
        this.pageIndex = pageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an attached activity no view is built and the fragment shows nothing.
        if (getActivity() == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_store_content_other, container, false);
        this.recyclerView = (RecyclerView) v.findViewById(R.id.rv_store);
        this.layoutManager = new GridLayoutManager(this.getContext(), 2);
        ((GridLayoutManager) this.layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only normal items share a row; premium, ad and empty rows span the full width.
                int spanSize = 2;
                if (adapter != null) {
                    // The normal-item view type equals its layout resource id, so that id is
                    // compared directly.
                    int viewType = adapter.getItemViewType(position);
                    if (viewType == R.layout.line_store_list_normal_item) {
                        spanSize = 1;
                    }
                }
                return spanSize;
            }
        });
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        int spanCount = 2;
        // Gutter size comes from a dimension scaled by the shared TextStyler, and spanCount here
        // must match the grid's two columns for the decoration's halving to line up.
        int spacing = (int) TextStyler.getInstance3(this.getActivity()).dimenIdToJpPx(R.dimen.di_store_item_vertical_spacing);
        boolean includeEdge = true;
        boolean skipFirstSpace = true;

        this.recyclerView.addItemDecoration(new StoreContentFragment.SpacingDecoration(spanCount, spacing, includeEdge, skipFirstSpace));
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                StoreContentFragment.this.scrollOffset = recyclerView.computeVerticalScrollOffset();
                // Clear Glide's memory cache once per 5000px of scrolling.
                int diffOffset = Math.abs(StoreContentFragment.this.scrollOffset) % 5000;
                if (StoreContentFragment.this.glideActive && diffOffset > 4000) {
                    StoreContentFragment.this.glideActive = false;
                    Glide.get(StoreContentFragment.this.activity).clearMemory();
                } else if (!StoreContentFragment.this.glideActive && diffOffset < 100) {
                    StoreContentFragment.this.glideActive = true;
                }

                if (StoreContentFragment.this.tabListener != null) {
                    StoreContentFragment.this.tabListener.onTabScrolled(0, StoreContentFragment.this.scrollOffset, StoreContentFragment.this.scrollPosition);
                }

            }
        });
        this.adapter.setItemListener(new StickerStoreAdapter.StoreItemListener() {
            @Override
            public void onItemClick(StickerItem item, int position) {
                if (StoreContentFragment.this.listener != null) {
                    StoreContentFragment.this.listener.onItemClicked(item, position);
                }

            }

            @Override
            public void onSelectionChanged() {
                if (StoreContentFragment.this.listener != null) {
                    StoreContentFragment.this.listener.onClicked();
                }

            }
        });
        this.adapter.setAdRetryListener(new StickerStoreAdapter.AdRetryListener() {
            @Override
            public void onAdLoadFailed(final int position) {
                Logger.e("morgan fail ad : " + position);
                // Each reported failure schedules one notifyItemChanged for that row 1500 ms
                // later.
                StoreContentFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StoreContentFragment.this.reloadAd(position);
                    }
                }, 1500L);
            }
        });
        return v;
    }

    private void reloadAd(int position) {
        Logger.e("morgan reload ad");
        this.adapter.notifyItemChanged(position);
    }

    /**
     * Negative indices are ignored. Before the view exists the index is only stored, and a later
     * call overwrites an earlier pending one.
     */
    public void scrollTo(int index) {
        if (index >= 0) {
            if (this.recyclerView != null) {
                this.recyclerView.scrollToPosition(index);
            } else {
                this.pendingScroll = index;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending index must lie within the adapter's item list, because it is also used to
        // fetch the item reported to the listener as if it had been clicked.
        if (this.pendingScroll >= 0 && this.recyclerView != null) {
            this.recyclerView.scrollToPosition(this.pendingScroll);
            this.adapter.notifyDataSetChanged();
            if (this.listener != null && this.adapter != null) {
                this.listener.onItemClicked((StickerItem) this.adapter.getItems().get(this.pendingScroll), this.pendingScroll);
            }

            // Cleared so the scroll and click report happen only once per request.
            this.pendingScroll = -1;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void smoothScrollToTop() {
        if (this.recyclerView != null) {
            // The offset is recorded before scrolling starts, so it holds the position being left
            // rather than zero.
            this.scrollOffset = this.recyclerView.computeVerticalScrollOffset();
            this.recyclerView.smoothScrollToPosition(0);
        }

    }

    @Override
    public void onTabScrolled(int position, int positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onTabSelected(int position) {
        if (this.layoutManager != null) {
            ((GridLayoutManager) this.layoutManager).scrollToPositionWithOffset(0, position);
            this.scrollOffset = -position;
        }

    }

    /**
     * Recycles the grid's views and drops the layout manager, which onCreateView creates afresh if
     * the view is rebuilt.
     */
    public void release() {
        if (recyclerView != null) {
            ViewRecycler.recycleView(this.recyclerView);
        }
        if (layoutManager != null) {
            this.layoutManager.removeAllViews();
            this.layoutManager = null;
        }
    }

    /**
     * Implemented by the host to hear item clicks and selection changes forwarded from the
     * adapter.
     */
    public interface ContentListener {
        void onItemClicked(StickerItem item, int position);

        void onClicked();
    }

    /**
     * Adds gutters around grid cells. With withEdges, outer edges get the full spacing and each
     * side meeting between columns gets spacing/spanCount. For spacing 16 and two columns, a left
     * cell gets left 16 and right 8, and a right cell gets left 8 and right 16, so every gap is 16
     * wide.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean withEdges;
        private boolean skipFirst;

        public SpacingDecoration(int spanCount, int spacing, boolean withEdges, boolean skipFirst) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.withEdges = withEdges;
            this.skipFirst = skipFirst;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // With skipFirst, position 0 gets no offsets from this decoration.
            if (!this.skipFirst || position != 0) {
                int column = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
                if (this.withEdges) {
                    if (column == 0) {
                        outRect.left = this.spacing;
                        // Reads view types through the fragment's own RecyclerView; until that
                        // field is set, the right offset of a first-column cell is left alone.
                        if (recyclerView != null) {
                            // View types 2 and 3 get the full spacing on the right as well.
                            if (recyclerView.getAdapter().getItemViewType(position) != 2 && recyclerView.getAdapter().getItemViewType(position) != 3) {
                                outRect.right = this.spacing / this.spanCount;
                            } else {
                                outRect.right = this.spacing;
                            }
                        }
                    } else {
                        outRect.left = this.spacing / this.spanCount;
                        outRect.right = this.spacing;
                    }

                    // Only cells whose position is below spanCount get a top gap, and every cell
                    // gets a bottom gap, so rows are separated by one spacing.
                    if (position < this.spanCount) {
                        outRect.top = this.spacing;
                    } else {
                        outRect.top = 0;
                    }

                    outRect.bottom = this.spacing;
                } else {
                    // Without edges, outer sides get nothing and each inner side gets
                    // spacing/spanCount.
                    if (column == 0) {
                        outRect.left = 0;
                        outRect.right = this.spacing / this.spanCount;
                    } else {
                        outRect.left = this.spacing / this.spanCount;
                        outRect.right = 0;
                    }

                    if (position < this.spanCount) {
                        outRect.top = this.spacing;
                    } else {
                        outRect.top = 0;
                    }

                    outRect.bottom = this.spacing;
                }
            }

        }
    }
}
