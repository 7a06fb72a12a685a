/*
 * Shows a horizontally scrollable row of tabs for a ViewPager and keeps it in step with paging.
 * setViewPager or setStoreViewPager clears the SlidingTabStrip, installs a PageChangeHandler on
 * the pager and builds one inflated tab per page with one of three builders. Those builders read
 * the layout ids, title style, width and tab adapter only then, so these must be set first. Tab
 * clicks reach the pager through TabClickHandler, and the pager's events come back through
 * PageChangeHandler. That handler moves the strip, scrolls this view and forwards each event to
 * the listener from setOnPageChangeListener.
 */
package com.elvaren.android.sticker.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.store.StoreTabAdapter;
import com.elvaren.android.sticker.style.TextStyler;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 */

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return the color of the tab indicator for the specified position.
         */
        int getIndicatorColor(int position);

    }


    /**
     * Zero means no custom layout. The builders inflate a tab only when this is non-zero, and then
     * look up the title, icon and color ids below.
     */
    private int tabLayoutRes;

    private int tabTitleRes;
    private int tabIconRes;
    private int tabColorRes;

    private boolean distributeEvenly;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private TabClickListener tabClickListener;

    /**
     * When set before setViewPager, this selects the icon builder and supplies each tab's icon.
     */
    private StoreTabAdapter mTabadapter;


    private final SlidingTabStrip tabStrip;
    /**
     * Content descriptions keyed by tab index; a tab with no entry keeps whatever its layout set.
     */
    private SparseArray<String> tabDescriptions = new SparseArray<String>();

    private Typeface titleTypeface = null;
    /**
     * -1 keeps the text size from the tab layout; any other value is applied in pixels.
     */
    private float titleSize = -1;
    /**
     * Stays 0 until the first tab is built, then is filled from a dimension resource and kept.
     * Later builds reuse that value, even builds that read a different dimension.
     */
    private int tabHeight = 0;
    /**
     * -1 makes the fixed-width builder divide the screen width instead.
     */
    int tabWidth = -1;

    /**
     * Distance kept to the left of a selected tab when scrolling to it.
     */
    private int scrollOffset;


    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        final float density = getResources().getDisplayMetrics().density;
        // For example, a density of 2 gives 48 px.
        scrollOffset = (int) (24 * density);


        // Create Linear Layout to contain children
        tabStrip = new SlidingTabStrip(context);
        // With setFillViewport, the strip stretches to this view's width when its tabs are
        // narrower.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public StoreTabAdapter getmTabadapter() {
        return mTabadapter;
    }

    public void setmTabadapter(StoreTabAdapter mTabadapter) {
        this.mTabadapter = mTabadapter;
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p>
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int...)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // PageChangeHandler forwards each pager event here after updating the tabs.
        this.pageChangeListener = listener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param layoutResId Layout id to be inflated
     * @param textViewId id of the {@link TextView} in the inflated view
     */
    public void setCustomTabView(int layoutResId, int textViewId, int imageViewId, int colorStateListId) {
        // Only stored here; the builders read these ids later, so call this before setViewPager.
        tabLayoutRes = layoutResId;
        tabTitleRes = textViewId;
        tabIconRes = imageViewId;
        tabColorRes = colorStateListId;
    }


    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first makes a repeat call rebuild the tabs instead of appending a second set.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // This takes the pager's single listener slot, so other code should listen through
            // this class's setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            // An adapter from setmTabadapter picks the icon builder; otherwise every tab gets the
            // same fixed width.
            if (mTabadapter != null) {
                populateTabStripWithIcons();
            } else {
                populateTabStripFixedWidth();
            }
        }
    }

    public void setStoreViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        // Tells the strip the current page, at offset 0, before the tabs are built.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0.0f);
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            populateTabStripCustom();
        }
    }

    public void setTitleTextStyle(Typeface typeface, float textSize) {
        this.titleTypeface = typeface;
        this.titleSize = textSize;
    }


    public void setWidth(int width) {
        this.tabWidth = width;
    }


    /**
     * Builds icon-and-title tabs at the store tab height. Each tab is at least the screen width
     * divided by the page count wide, e.g. 1080 / 4 = 270 px.
     */
    private void populateTabStripWithIcons() {

        TextView textView = null;
        ImageView imageView = null;
        View tabView = null;

        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickHandler();

        for (int i = 0; i < adapter.getCount(); i++) {


            if (tabLayoutRes != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
                textView = (TextView) tabView.findViewById(tabTitleRes);
                if(mTabadapter != null) {
                    imageView = (ImageView) tabView.findViewById(tabIconRes);
                }
                if (tabHeight <= 0) {
                    tabHeight = (int) getResources().getDimension(R.dimen.di_sicker_store_tab_height);
                }

                tabView.getLayoutParams().height = tabHeight;
                tabView.setMinimumWidth(getResources().getDisplayMetrics().widthPixels / viewPager.getAdapter().getCount());
            }

            if (mTabadapter != null) {
                // getIconRes and getPageTitle of the tab adapter give the icon and a first title
                // for position i.
                imageView.setImageDrawable(getResources().getDrawable(mTabadapter.getIconRes(i)));
                textView.setText(mTabadapter.getPageTitle(i));

            } else {
                textView.setText(viewPager.getAdapter().getPageTitle(i));

                imageView.setVisibility(GONE);
            }

            // Runs for every tab, so the pager adapter's title is the one shown, whichever branch
            // ran above.
            textView.setText(viewPager.getAdapter().getPageTitle(i));
            // A color state list lets the title color follow the selected state set below and in
            // onPageSelected.
            textView.setTextColor(getResources().getColorStateList(tabColorRes));
            if (titleSize != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
            if (titleTypeface != null) {
                textView.setTypeface(titleTypeface);
            }
            tabView.setOnClickListener(tabClickListener);

            String desc = tabDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Only the tab of the pager's current page starts out selected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }


    /**
     * Builds tabs for setStoreViewPager. Each tab wraps its content at the navigation header
     * height, with jpDpToPx(15) side margins and jpDpToPx(5) side padding from TextStyler.
     */
    private void populateTabStripCustom() {

        TextView textView = null;

        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickHandler();

        View tabView;
        for (int i = 0; i < adapter.getCount(); i++) {

            tabView = null;
            if (tabLayoutRes != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
                textView = (TextView) tabView.findViewById(tabTitleRes);
                if (tabHeight <= 0) {
                    tabHeight = (int) getResources().getDimension(R.dimen.main_page_navigation_header_height);
                }

                // Inflating against tabStrip gave the view layout params from the strip, and this
                // cast expects them to be LinearLayout params. setLayoutParams then applies the
                // edits.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                layoutParams.height = tabHeight;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.leftMargin = TextStyler.getInstance3(getContext()).jpDpToPx(15);
                layoutParams.rightMargin = TextStyler.getInstance3(getContext()).jpDpToPx(15);
                tabView.setLayoutParams(layoutParams);

                tabView.setPadding(TextStyler.getInstance3(getContext()).jpDpToPx(5), 0, TextStyler.getInstance3(getContext()).jpDpToPx(5), 0);

            }


            textView.setText(viewPager.getAdapter().getPageTitle(i));
            textView.setTextColor(getResources().getColorStateList(tabColorRes));

            if (titleSize != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
            if (titleTypeface != null) {
                textView.setTypeface(titleTypeface);
            }
            tabView.setOnClickListener(tabClickListener);

            String desc = tabDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }


    /**
     * Builds tabs that all share one width, found from tabWidth (or the screen width when it is
     * -1) minus three navigation side paddings, split across the pages.
     */
    private void populateTabStripFixedWidth() {
        View tabView;
        TextView textView = null;

        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickHandler();

        for (int i = 0; i < adapter.getCount(); i++) {

            tabView = null;
            if (tabLayoutRes != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
                textView = (TextView) tabView.findViewById(tabTitleRes);
                if (tabHeight <= 0) {
                    tabHeight = (int) getResources().getDimension(R.dimen.main_page_navigation_header_height);
                }

                tabView.getLayoutParams().height = tabHeight;
                // Example: a 1080 px width with 20 px padding gives (1080 - 60) / 4 = 255 px for
                // four pages. The difference is truncated to int before an integer division, so
                // any remainder is dropped.
                final int tabItemWidth = (int)((int)(tabWidth == -1 ? getResources().getDisplayMetrics().widthPixels : tabWidth) -
                        (TextStyler.getInstance3(getContext()).dimenIdToJpPx(R.dimen.main_page_navigation_main_padding_lr) * 3f)) /
                        viewPager.getAdapter().getCount();
                // Giving the layout width and the minimum width the same value holds each tab at
                // that size.
                tabView.getLayoutParams().width = tabItemWidth;
                tabView.setMinimumWidth(tabItemWidth);


            }


            textView.setText(viewPager.getAdapter().getPageTitle(i));
            textView.setTextColor(getResources().getColorStateList(tabColorRes));

            if (titleSize != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
            if (titleTypeface != null) {
                textView.setTypeface(titleTypeface);
            }
            tabView.setOnClickListener(tabClickListener);

            String desc = tabDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    /**
     * Once attached, scrolls so the current page's tab is in view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls to the tab's left edge plus positionOffset, backing off by scrollOffset except for
     * the first tab at rest. For example, a tab at left 300, index 2, offset 0 and scrollOffset 48
     * gives 252. Indexes outside the strip do nothing.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child or are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public int getTabHeight() {
        return tabHeight;
    }

    /**
     * This overload takes a TabClickListener and leaves the view's own OnClickListener alone. The
     * listener hears of a tab click before the pager changes page.
     */
    public void setOnClickListener(TabClickListener listener) {
        this.tabClickListener = listener;
    }

    /**
     * Finds the clicked tab by identity among the strip's children; a view not in the strip is
     * ignored.
     */
    private class TabClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (tabClickListener != null)
                        tabClickListener.onTabClicked();
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class PageChangeHandler implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Events for pages with no tab, such as before the tabs are built, are dropped without
            // being forwarded.
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.onPageScrolled(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The row scrolls by the same fraction of the tab's width as the page has moved; for
            // example, offset 0.5 on a 200 px tab adds 100 px.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell whether a drag or settle is under way.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the strip and this view. Only
            // at rest does selection have to do it.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            // Resets every tab so only the tab at position remains selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    /**
     * TabClickHandler calls this for a click on any tab, without passing the tab's index.
     */
    public interface TabClickListener {
        void onTabClicked();
    }
}
