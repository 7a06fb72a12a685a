/*
 * Backs a ViewPager in which each page is a five-column RecyclerView grid bound to one
 * FilterAdapter from the given list, so the page count equals the list size. instantiateItem
 * inflates a page, builds a PageHolder for it and records the holder by position; destroyItem
 * drops it again. The accessors therefore return null for any page not currently instantiated.
 * PageHolder wires the layout manager, the shared scroll listener and the adapter, and prepares a
 * favorites empty layout whose message carries an inline like icon. Once every page exists at the
 * same time, PagesReadyListener is notified.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterPagerAdapter extends PagerAdapter {
    private ArrayList<FilterAdapter> filters;
    /**
     * Keyed by page position; holds only pages that are currently instantiated.
     */
    private HashMap<Integer, PageHolder> pageHolders;
    /**
     * Decoded once here and shared by the ImageSpan of every page.
     */
    private Bitmap likeBitmap;
    private PagesReadyListener listener;
    /**
     * The same listener instance is added to every page's RecyclerView.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private DisplayHelper fontHelper;

    public FilterPagerAdapter(Context context, ArrayList<FilterAdapter> filters, RecyclerView.OnScrollListener scrollListener) {
        this.filters = filters;
        this.scrollListener = scrollListener;

        this.pageHolders = new HashMap<>();
        this.likeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_rbtn_ic_like_sel, null);
        this.fontHelper = DisplayHelper.getInstance(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pager = LayoutInflater.from(container.getContext())
                .inflate(R.layout.filter_viewpager_recyclerview, container, false);
        ((ViewPager) container).addView(pager);

        PageHolder pageHolder = new PageHolder(pager, filters.get(position));
        pageHolders.put(position, pageHolder);

        // Checked after each page is stored. With three filters it fires when the third page
        // enters the map. It fires again whenever a destroyed page is recreated and the count is
        // back to full.
        if (pageHolders.size() == getCount()) {
            if (listener != null) {
                listener.onPagesReady();
            }
        }
        return pager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        // Removing the holder makes getRecyclerView and getLayoutManager return null for this page
        // instead of a view that has left the pager.
        pageHolders.remove(position);
    }

    public RecyclerView getRecyclerView(int position) {
        PageHolder pageHolder = pageHolders.get(position);
        // Null when the page at this position is not instantiated.
        return pageHolder != null ? pageHolder.recyclerView : null;
    }

    public GridLayoutManager getLayoutManager(int position) {
        PageHolder pageHolder = pageHolders.get(position);
        return pageHolder != null ? pageHolder.layoutManager : null;
    }

    public void setEmptyState(boolean isEmpty) {
        // Only page 0 is affected; if that page is not instantiated, the call does nothing.
        PageHolder pageHolder = pageHolders.get(0);
        if (pageHolder != null) {
            pageHolder.setEmptyState(isEmpty);
        }
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    public void setPagesListener(PagesReadyListener listener) {
        this.listener = listener;
    }

    public static interface PagesReadyListener {
        public void onPagesReady();
    }

    private class PageHolder {
        private RecyclerView recyclerView;
        private GridLayoutManager layoutManager;
        
        // Empty Layout : Favorite
        private View emptyView;
        private TextView topText;
        private TextView bottomText;

        public PageHolder(View pager, final FilterAdapter filter) {
            // RecyclerView Default
            RecyclerView recyclerView = (RecyclerView) pager.findViewById(R.id.rv_filter);
            // Five columns. An exception thrown during child layout is logged and swallowed, so
            // the page is left as laid out so far instead of crashing.
            GridLayoutManager layoutManager = new GridLayoutManager(pager.getContext(), 5) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {
                        Logger.d("FilterPager", "Exception : " + e.toString());
                    }
                }
            };
            // Only a FilterStoreAdapter gets per-position span sizes and a reference to the layout
            // manager; any other adapter keeps one span per item.
            if (filter instanceof FilterStoreAdapter) {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return filter != null ? ((FilterStoreAdapter) filter).getSpanSize(position) : 1;
                    }
                });

                ((FilterStoreAdapter) filter).setLayoutManager(layoutManager);
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(scrollListener);
            // The cast assumes the RecyclerView's item animator is a SimpleItemAnimator. Turning
            // off change animations makes notifyItemChanged rebind rows in place without a
            // crossfade.
            recyclerView.setAdapter(filter);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            this.recyclerView = recyclerView;
            this.layoutManager = layoutManager;

            // Empty Layout : Favorite
            this.emptyView = pager.findViewById(R.id.ly_no_has_like);
            this.topText = (TextView) emptyView.findViewById(R.id.tv_msg_add_favor_top);
            this.bottomText = (TextView) emptyView.findViewById(R.id.tv_msg_add_favor_bottom);

            // The like icon replaces one character of the message; its index depends on the localized text length.
            ImageSpan span = new ImageSpan(pager.getContext(),
                    likeBitmap,
                    DynamicDrawableSpan.ALIGN_BASELINE);

            String pagerString = pager.getContext().getResources().getString(R.string.msg_add_favor_top);
            SpannableString spannableString = new SpannableString(pagerString);
            try {
                // The span covers exactly one character, [start, start + 1). A 9-character string
                // puts it at index 4, a 17-character string at index 6, and any other length at
                // index 9. If the index falls outside the string, setSpan throws; the exception is
                // swallowed and the text is shown without the icon.
                if (pagerString.length() == 9) {
                    spannableString.setSpan(span, 4, 4 + 1, 0);
                } else if (pagerString.length() == 17) {
                    spannableString.setSpan(span, 6, 6 + 1, 0);
                } else {
                    spannableString.setSpan(span, 9, 9 + 1, 0);
                }
            } catch (Exception e) {
            }
            topText.setText(spannableString);

            fontHelper.setTypefaceAndSize(Fonts.defaultTypeface, R.dimen.fragment_filter_like_top_font_size, new TextView[]{topText});
            fontHelper.setTypefaceAndSize(Fonts.defaultTypeface, R.dimen.fragment_filter_like_bottom_font_size, new TextView[]{bottomText});
        }

        /**
         * An empty state hides the grid and shows the favorites message; otherwise the reverse.
         * Visibility is set only when it actually changes.
         */
        private void setEmptyState(boolean isEmpty) {
            int recyclerViewState = View.VISIBLE;
            int emptyViewState = View.GONE;
            if (emptyView != null && emptyView != null) {
                if (isEmpty) {
                    recyclerViewState = View.GONE;
                    emptyViewState = View.VISIBLE;
                }

                if (recyclerView.getVisibility() != recyclerViewState) {
                    recyclerView.setVisibility(recyclerViewState);
                }

                if (emptyView.getVisibility() != emptyViewState) {
                    emptyView.setVisibility(emptyViewState);
                }
            }
        }
    }

}
