/*
 * A slide-up panel lists filters in a RecyclerView: a favorite section built from category -2,
 * followed by categories 0, 1 and 2, each started by a separator and a header. The FilterManager
 * must be supplied through setFilterManager before the view is created, because buildItems reads
 * it while the adapter is constructed in onViewCreated. Tapping the favorite header switches an
 * edit mode: moveToPending stashes every row after the favorite section, and applyPendingChanges
 * later puts those rows back, optionally restoring the saved favorite order. handleBackPress
 * compares the current rows against these snapshots or against initialStates and asks whether to
 * keep the changes. It then either leaves edit mode or runs closePanel, which writes the favorite
 * order back into the manager's top list and reports onClosed to the Callback.
 */
package com.elvaren.android.filter.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.text.ToastTextStyler;
import com.elvaren.base.animation.effect.Effect;
import com.elvaren.base.animation.effect.EffectAnimator;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.BaseFragment2;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.CustomAlertDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fragment that displays filter settings.
 */
public class FilterSettingFragment extends BaseFragment2 {

    /**
     * Source of every list the panel shows; when it is null, buildItems yields an empty list.
     */
    private FilterManager filterManager;
    private View rootView;
    private FlexibleAdapter<IFlexible> adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private DisplayHelper screenScaler;
    private RippleRelativeLayout closeButton;
    private ImageView closeIcon;
    /**
     * Last value passed to setExpanded; read when the icon rotation ends to decide whether to
     * reset the rotation to 0.
     */
    private boolean expanded;
    private TextView hintView;
    private RelativeLayout wrapperLayout;
    private Callback callback;
    private TextView toastView;
    /**
     * True while the height animator or the closing slide-down runs; exposed through isAnimating.
     */
    private boolean animating = false;

    /**
     * Header of the favorite section (category -2), created in buildItems; its selected flag marks
     * edit mode for handleBackPress and commitChanges.
     */
    private FilterSettingHeaderItem headerItem;

    /**
     * Flipped or set by toggle and passed to both animateHeight and setExpanded; it starts true to
     * match the opening animation in onViewCreated.
     */
    private boolean panelOpen = true;
    /**
     * Target wrapper heights in pixels, computed in onViewCreated. With a 1920-pixel screen and a
     * 60-pixel hint, collapsedY is 1860 and expandedY is 1020.
     */
    private int collapsedY;
    private int expandedY;
    private ValueAnimator animator;

    /**
     * Rows removed by moveToPending: filter items outside the favorite section plus separators,
     * but not headers. applyPendingChanges appends them back at the end and clears the list.
     */
    private ArrayList<IFlexible> otherItems = new ArrayList<>();
    /**
     * Favorite-section items in the order they had when buildItems or moveToPending ran;
     * handleBackPress compares against it by reference, and a cancelling applyPendingChanges
     * restores it.
     */
    private ArrayList<IFlexible> selectedItems = new ArrayList<>();

    /**
     * Enabled flag of each filter in categories 0 to 2 at build time, keyed by getStateKey;
     * handleBackPress uses it to detect and undo toggles.
     */
    private HashMap<String, Boolean> initialStates = new HashMap<>();

    public interface FilterSettingListener {
        /**
         * isTopItem is true when the clicked item sits under the favorite header.
         */
        void onFilterChanged(boolean isTopItem, FilterVo filterInfo);
    }

    private FilterSettingListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();
        super.onCreate(savedInstanceState);

    }

    /**
     * @return The parent layout of the view under this fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment framework attaches the
        // returned view itself.
        Logger.trace();
        View v = inflater.inflate(R.layout.fragment_filter_setting, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        Logger.e("init start");
        super.onViewCreated(view, savedInstanceState);

        screenScaler = DisplayHelper.getInstance(getContext());
        // Both targets are derived from the screen height and the hint height, so the shorter
        // target always leaves half the screen plus the hint visible.
        int hintHeight = (int) screenScaler.dimenIdToJpPx(R.dimen.fragment_filter_setting_hint_height);
        collapsedY = AppConfig.screenSize.y - hintHeight;
        expandedY = (AppConfig.screenSize.y / 2) + hintHeight;

        // Each frame writes the animated value straight into the wrapper's height, and the start,
        // end and cancel callbacks keep the animating flag in step.
        animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int height = (int) animation.getAnimatedValue();
                DisplayHelper.setHeight(height, wrapperLayout);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        rootView = view;
        hintView = (TextView) view.findViewById(R.id.tv_filter_setting_hint);
        wrapperLayout = (RelativeLayout) view.findViewById(R.id.ly_filter_setting_wrapper);
        recyclerView = (RecyclerView) view.findViewById(R.id.lv_filters);

        closeButton = (RippleRelativeLayout) view.findViewById(R.id.btn_filter_setting_close);
        closeIcon = (ImageView) view.findViewById(R.id.iv_filter_setting_close);
        // Fixes the close button at 33 scaled dp so its size does not depend on the layout file.
        closeButton.getLayoutParams().height = DisplayHelper.getInstance(getContext()).jpDpToPx(33);

        // buildItems runs here, so filterManager has to be set before this point or the list
        // starts empty.
        adapter = new FlexibleAdapter<IFlexible>(buildItems(), getActivity()) {
            @Override
            public boolean canMoveItem(int fromPosition, int toPosition) {
                IItem fromItem = adapter.getItem(fromPosition);
                IItem toItem = adapter.getItem(toPosition);

                if (fromItem instanceof FilterSettingItem && toItem instanceof FilterSettingItem) {
                    FilterSettingItem fromFilterItem = (FilterSettingItem) fromItem;
                    FilterSettingItem toFilterItem = (FilterSettingItem) toItem;

                    // Only items under the favorite category header can be moved
                    return fromFilterItem.getHeader() != null && ((FilterSettingHeaderItem) fromFilterItem.getHeader()).isFavorite() &&
                            toFilterItem.getHeader() != null && ((FilterSettingHeaderItem) toFilterItem.getHeader()).isFavorite();
                }

                // Any move involving a separator or header is refused.
                return false;
            }

            @Override
            public boolean canDropOver(int fromPosition, int toPosition) {
                return super.canDropOver(fromPosition, toPosition);
            }
        };
        // Drag is off while swipe stays on; canMoveItem still limits any move to rows of the
        // favorite section.
        adapter.setSwipeEnabled(true).setDragEnabled(false).setHeadersSticky(false).setAnimateChanges(false);
        adapter.initialize();
        layoutManager = createLayoutManager();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        adapter.showAllItems();
        adapter.setDisplayHeaders(true);
        // Slides the wrapper in over 100 ms while its height grows through animateHeight below.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        animation.setDuration(100);
        wrapperLayout.startAnimation(animation);

        closeButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // A null argument makes toggle flip the current open state instead of forcing one.
                toggle(null);
            }
        });

        final ToastTextStyler toastStyler = ToastTextStyler.getInstance2(getContext());
        // Only when the styler reports a resize is the button's top and bottom padding replaced;
        // the left and right padding are kept.
        if (toastStyler.needsResize()) {
            int padding = (int) toastStyler.getDimension(R.dimen.fragment_filter_setting_close_btn_padding_tb);
            closeButton.setPadding(closeButton.getPaddingLeft(), padding, closeButton.getPaddingRight(), padding);
        }

        toastView = (TextView) rootView.findViewById(R.id.tv_toast);
        toastStyler.applyStyle(toastView);
        // Places the toast 20 scaled dp above the bottom of its parent.
        ViewGroup.MarginLayoutParams toastMargin = (ViewGroup.MarginLayoutParams) toastView.getLayoutParams();
        toastMargin.bottomMargin = toastStyler.jpDpToPx(20);
        toastView.setLayoutParams(toastMargin);
        updateHintFont();
        // Shrinks the wrapper to one pixel so the panel grows from almost nothing; the animator
        // then starts from whatever getHeight() reports.
        DisplayHelper.setHeight(1, wrapperLayout);
        animateHeight(true); // Animate to expanded
        Logger.e("init complete");
    }

    /**
     * A null argument flips the current state, and a non-null value forces it; the height
     * animation and icon rotation then follow the same value. The first close-button tap turns
     * panelOpen from true to false, shrinks the wrapper toward expandedY and turns the icon to 180
     * degrees.
     */
    private void toggle(@Nullable Boolean expanded) {
        if (expanded == null) {
            panelOpen = !panelOpen;
        } else {
            panelOpen = expanded;
        }

        animateHeight(panelOpen);
        setExpanded(panelOpen);
    }

    /**
     * Starts from the wrapper's current height, so a call made mid-animation continues from where
     * the panel is. true targets collapsedY (screen height minus hint), false targets expandedY
     * (half the screen plus hint). Does nothing before onViewCreated has created the animator and
     * found the wrapper.
     */
    private void animateHeight(boolean expand) {
        if (animator == null || wrapperLayout == null) {
            return;
        }
        animator.setIntValues(wrapperLayout.getHeight(), expand ? collapsedY : expandedY);
        animator.start();
    }

    private void updateHintFont() {
        // Skipped until onViewCreated has set screenScaler.
        if (screenScaler != null) {
            screenScaler.setTypefaceAndSize(Fonts.MYRIADPRO_REGULAR, R.dimen.fragment_filter_setting_hint_font_size, new TextView[]{hintView});
        }
    }

    /**
     * Passing null falls back to the shared FilterManager for this context; call this before
     * onViewCreated so the list gets filled.
     */
    public void setFilterManager(FilterManager filterManager) {
        this.filterManager = filterManager;
        if (this.filterManager == null) {
            this.filterManager = FilterManager.getInstance(getContext());
        }
    }

    /**
     * After the icon turns to 360 degrees, resetting it to 0 makes the next turn to 180 go forward
     * by half a turn rather than back from 360.
     */
    private Animator.AnimatorListener iconRotationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (expanded && closeIcon != null) {
                closeIcon.setRotation(0);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public void setExpanded(boolean expanded) {
        // Ignored until the close icon is found in onViewCreated; true turns the icon to 360
        // degrees, false to 180.
        if (closeIcon == null) {
            return;
        }
        this.expanded = expanded;
        closeIcon.animate()
                .rotation(expanded ? 360f : 180f)
                .setDuration(150)
                .setListener(iconRotationListener)
                .start();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        /**
         * onClosed runs after the wrapper is hidden and collectSelected has written the favorite
         * order.
         */
        void onClosed();
    }

    /**
     * Common separator item for setting adapter items.
     */

    public SpacerItem createSeparatorItem() {
        return new SpacerItem();
    }

    /**
     * Builds the items to be used in the recycler view.
     */
    private ArrayList<IFlexible> buildItems() {
        ArrayList<IFlexible> items = new ArrayList<>();
        // Without a manager the adapter starts with no rows.
        if (filterManager == null) {
            return items;
        }

        FilterSettingItem filterSettingItem;

        // Category -2 holds the top filters
        ArrayList<FilterVo> topFilters = filterManager.getFilters(-2);
        if (topFilters != null) {

            // The favorite header is not added to the list itself, only attached to each item. The
            // position arithmetic in moveToPending and handleBackPress assumes the adapter shows
            // it at position 1, right after this separator.
            items.add(createSeparatorItem());
            headerItem = createHeaderItem(-2);
            for (FilterVo filterVo : topFilters) {
                filterSettingItem = createFilterItem(filterVo, headerItem);
                items.add(filterSettingItem);
                // The same objects seed selectedItems, so a back press in edit mode compares
                // against the built order.
                selectedItems.add(filterSettingItem);
            }
        }

        // Cleared after the favorite section is built, so only categories 0 to 2 are tracked.
        initialStates.clear();

        addCategoryItems(items, 0);
        addCategoryItems(items, 1);
        addCategoryItems(items, 2);

        return items;
    }

    /**
     * Appends a separator and then one item per map entry in the map's insertion order, each
     * linked to a fresh header for this category, and records each filter's starting enabled flag.
     * A null map adds nothing, not even the separator.
     */
    private void addCategoryItems(ArrayList<IFlexible> filterItems, int category) {
        if (filterManager == null) {
            return;
        }

        FilterSettingItem filterSettingItem;
        FilterSettingHeaderItem headerItem;

        LinkedHashMap<String, FilterVo> filterMap = filterManager.getFilterMap(category);
        if (filterMap != null) {
            headerItem = createHeaderItem(category);
            filterItems.add(createSeparatorItem());
            Iterator entries = filterMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) entries.next();
                filterSettingItem = createFilterItem((FilterVo) thisEntry.getValue(), headerItem);
                filterItems.add(filterSettingItem);

                initialStates.put(getStateKey((FilterVo) thisEntry.getValue()), ((FilterVo) thisEntry.getValue()).isEnabled());
            }
        }
    }

    /**
     * Counts the enabled filters in the item's own category, stopping at two, and returns true
     * when fewer than two are enabled. With one enabled filter it returns true; with three it
     * stops at the second and returns false. A missing manager or map yields false.
     */
    private boolean isCategoryEmpty(FilterSettingItem settingItem) {
        int category = settingItem.getFilter().getCategory();
        if (filterManager == null) {
            return false;
        }

        LinkedHashMap<String, FilterVo> filterMap = filterManager.getFilterMap(category);
        if (filterMap != null) {
            Iterator entries = filterMap.entrySet().iterator();
            int enabledCount = 0;
            while (entries.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) entries.next();
                if (((FilterVo) thisEntry.getValue()).isEnabled()) {
                    enabledCount++;
                    if (enabledCount >= 2) {
                        break;
                    }
                }
            }

            return enabledCount < 2;
        }

        return false;
    }

    public void setFilterSettingListener(FilterSettingListener listener) {
        this.listener = listener;
    }

    private FilterSettingItem.SettingItemListener filterItemListener = new FilterSettingItem.SettingItemListener() {
        @Override
        public void onItemClick(int position) {
            // Reports the clicked filter together with whether it sits under the favorite header.
            // The panel then shrinks through toggle(false) even when no listener is set.
            if (listener != null && adapter != null) {
                IItem item = adapter.getItem(position);
                if (item instanceof FilterSettingItem) {
                    FilterSettingItem fItem = (FilterSettingItem) item;
                    listener.onFilterChanged(((FilterSettingHeaderItem) fItem.getHeader()).isFavorite(), fItem.getFilter());
                }
            }

            toggle(false);
        }

        @Override
        public void onToggleClick(int position) {
            // Refuses the toggle with a red toast when isCategoryEmpty finds fewer than two
            // enabled filters in that category; otherwise flips the item and redraws only that
            // row.
            if (adapter != null) {
                IItem item = adapter.getItem(position);
                if (item instanceof FilterSettingItem) {
                    FilterSettingItem filterSettingItem = (FilterSettingItem) item;
                    if (isCategoryEmpty(filterSettingItem)) {
                        showToast(getString(R.string.filter_setting_category_empty), false);
                    } else {
                        filterSettingItem.toggleSelected();
                        adapter.notifyItemChanged(position);
                    }
                }
            }
        }
    };

    FilterSettingHeaderItem.HeaderActionListener categoryListener = new FilterSettingHeaderItem.HeaderActionListener() {
        @Override
        public void onFavoriteChanged(int category) {

            // Marks every filter row of the given category as selected, redrawing only the rows
            // whose state actually changes.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                IItem item = adapter.getItem(i);
                if (item instanceof FilterSettingItem) {
                    FilterSettingItem settingItem = (FilterSettingItem) item;
                    if (settingItem.getFilter().getCategory() == category) {
                        if (!settingItem.isSelected()) {
                            settingItem.setSelected(true);
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }

        @Override
        public void onSettingChanged(int position) {
            // The header at this position is the edit-mode switch: leaving edit mode re-appends
            // the stashed rows, and entering it stashes every row after the favorite section. The
            // flag is flipped after the list change, then the header and favorite rows are
            // redrawn; with 4 top filters that is positions 1 to 5.
            IItem item = adapter.getItem(position);
            if (item != null && item instanceof FilterSettingHeaderItem) {
                FilterSettingHeaderItem headerItem = (FilterSettingHeaderItem) item;
                boolean selected = headerItem.getSelected();

                if (selected) {
                    applyPendingChanges(false);
                } else {
                    moveToPending();
                }

                headerItem.setSelected(!selected);
                ArrayList<FilterVo> filters = null;
                if (filterManager != null) {
                    filters = filterManager.getFilters(-2);
                }
                if (filters != null) {
                    adapter.notifyItemRangeChanged(1, filters.size() + 1);
                }

            }
        }
    };

    /**
     * Creates a filter item.
     */
    private FilterSettingItem createFilterItem(FilterVo filterVo, FilterSettingHeaderItem header) {
        // isPinned is an override hook, and a true result makes the item show its new icon. Every
        // item shares filterItemListener.
        FilterSettingItem item = new FilterSettingItem(getContext(), filterVo, header);
        if (isPinned(filterVo)) {
            item.setShowNewIcon(true);
        }
        item.setListener(filterItemListener);
        return item;
    }

    private FilterSettingHeaderItem createHeaderItem(int category) {
        return new FilterSettingHeaderItem(getContext(), category, categoryListener);
    }


    private void applyPendingChanges(boolean cancel) {
        // With cancel set and a non-empty snapshot, every row from position 1 on is replaced by
        // selectedItems, which restores the favorite order saved on entering edit mode, and the
        // snapshot is emptied. In all cases the stashed otherItems are then appended at the end
        // and cleared, which brings back the category rows.
        if (adapter != null) {
            if (cancel && selectedItems != null && selectedItems.size() > 0) {
                adapter.removeRange(1, adapter.getItemCount() - 1);
                adapter.addItems(1, selectedItems);
                selectedItems.clear();
            }

            if (otherItems != null && otherItems.size() > 0) {
                adapter.addItems(adapter.getItemCount(), otherItems);
                otherItems.clear();
            }
        }
    }

    private void moveToPending() {
        // Rebuilds both snapshots from scratch, scanning from position 1 so the leading separator
        // stays in place.
        if (adapter != null) {
            if (otherItems == null) {
                otherItems = new ArrayList<>();
            } else {
                otherItems.clear();
            }

            if (selectedItems == null) {
                selectedItems = new ArrayList<>();
            } else {
                selectedItems.clear();
            }

            IFlexible item;
            for (int i = 1; i < adapter.getItemCount(); i++) {
                item = adapter.getItem(i);
                if (item instanceof FilterSettingItem) {
                    // Favorite rows go to selectedItems; other filter rows and separators go to
                    // otherItems; headers go into neither list.
                    if (((FilterSettingHeaderItem) ((FilterSettingItem) item).getHeader()).isFavorite()) {
                        selectedItems.add(item);
                    } else {
                        otherItems.add(item);
                    }
                } else if (!(item instanceof FilterSettingHeaderItem)) {
                    otherItems.add(item);
                }
            }

            ArrayList<FilterVo> filters = filterManager.getFilters(-2);
            if (filters != null) {
                // Removes everything after the leading separator, the favorite header and the
                // favorite items. With 3 top filters and 20 rows, firstCategoryPos is 5 and 15
                // rows are removed.
                int firstCategoryPos = 1 + 1 + filters.size();

                int delCount = adapter.getItemCount() - firstCategoryPos;
                adapter.removeRange(firstCategoryPos, delCount);
            }

        }

    }


    /**
     * Creates the layout manager to be used in the recycler view.
     */
    private LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void onDestroyView() {
        Logger.trace();
        releaseView();
        super.onDestroyView();
    }

    public void releaseView() {
        Logger.trace();
        // rootView is nulled after recycling, so a second call does nothing.
        if (rootView != null) {
            ViewRecycler.recycleView(rootView);
            rootView = null;
        }
    }

    private void collectSelected() {
        if (filterManager == null) {
            return;
        }

        // The list returned by getFilters(-2) is cleared and refilled in place; nothing else is
        // handed back to the manager.
        ArrayList<FilterVo> topFilters = filterManager.getFilters(-2);
        topFilters.clear();
        FilterSettingHeaderItem headerItem;
        FilterVo filter;
        FilterSettingItem filterSettingItem = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IItem item = adapter.getItem(i);
            if (item instanceof FilterSettingItem) {
                filterSettingItem = (FilterSettingItem) item;
                headerItem = (FilterSettingHeaderItem) filterSettingItem.getHeader();
                filter = filterSettingItem.getFilter();
                // Rows are read in adapter order and the loop stops at the first filter whose
                // header is not the favorite one; separators and headers are skipped.
                if (!headerItem.isFavorite()) {
                    break;
                }

                topFilters.add(filter);
            }
        }
    }

    private void commitChanges(boolean cancel) {
        ArrayList<FilterVo> filters;
        // Leaves edit mode: applies or cancels the pending reorder, clears the favorite header's
        // selection and redraws the header and favorite rows. Does nothing when the manager or its
        // top list is missing.
        if (filterManager != null) {
            filters = filterManager.getFilters(-2);
            if (filters != null) {
                applyPendingChanges(cancel);
                headerItem.setSelected(false);
                adapter.notifyItemRangeChanged(1, filters.size() + 1);
            }
        }
    }

    private String getStateKey(FilterVo item) {
        // Combines category and index; category 1 with index 3 gives "1_3".
        return item.getCategory() + "_" + item.getIndex();
    }

    public boolean handleBackPress() {
        // Always returns true, so the back press is consumed whether the panel leaves edit mode or
        // closes.
        boolean isSelectedChanged = false;
        // In edit mode the favorite rows start at position 2, after the separator and header, so
        // row i is compared by reference with snapshot entry i - 2, and any mismatch means the
        // order changed.
        if (this.headerItem != null && this.headerItem.getSelected()) {
            if (selectedItems != null && selectedItems.size() > 0) {
                for (int i = 2; i < selectedItems.size() + 2; i++) {
                    if (selectedItems.get(i - 2) != adapter.getItem(i)) {
                        isSelectedChanged = true;
                        break;
                    }
                }
            }
            // Save keeps the current order and re-appends the stashed rows, while cancel restores
            // the snapshot. With no change the cancelling path runs directly, which rebuilds the
            // same order.
            if (isSelectedChanged) {
                new CustomAlertDialog(getContext(), getString(R.string.filter_setting_question_title), new CustomAlertDialog.DialogResultListener() {
                    @Override
                    public void onResultPositive(CustomAlertDialog dialog) {
                        commitChanges(false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onResultNegative(CustomAlertDialog dialog) {
                        commitChanges(true);
                        dialog.dismiss();
                    }
                }).setAlertButtonPosi(R.string.filter_setting_question_btn_save).setAlertButtonNega(R.string.filter_setting_question_btn_cancel).show();
            } else {
                commitChanges(true);
            }
        } else if (wrapperLayout != null) {
            boolean changed = false;
            ArrayList<FilterVo> filters = null;
            if (filterManager != null) {
                filters = filterManager.getFilters(-2);

            }
            // Skips the leading separator, the favorite header, the favorite items, and the
            // separator and header of category 0; with 3 top filters the scan starts at position
            // 7.
            int firstCategoryPos = 1 + 1 + (filters != null ? filters.size() : 0) + 1 + 1;
            for (int i = firstCategoryPos; i < adapter.getItemCount(); i++) {
                IItem item = adapter.getItem(i);
                if (item instanceof FilterSettingItem) {
                    FilterVo filterVo = ((FilterSettingItem) item).getFilter();
                    String stateKey = getStateKey(filterVo);
                    if (initialStates.containsKey(stateKey)) {
                        boolean isEnabled = initialStates.get(stateKey);
                        if (isEnabled != filterVo.isEnabled()) {
                            changed = true;
                            break;
                        }
                    }
                }
            }

            // Save keeps the toggled flags, while cancel writes each filter back to its recorded
            // flag; either way the panel then closes.
            if (changed) {
                final int finalFirstCategoryPos = firstCategoryPos;
                new CustomAlertDialog(getContext(), getString(R.string.filter_setting_question_title), new CustomAlertDialog.DialogResultListener() {
                    @Override
                    public void onResultPositive(CustomAlertDialog dialog) {
                        dialog.dismiss();
                        closePanel();
                    }

                    @Override
                    public void onResultNegative(CustomAlertDialog dialog) {
                        for (int i = finalFirstCategoryPos; i < adapter.getItemCount(); i++) {
                            IItem item = adapter.getItem(i);
                            if (item instanceof FilterSettingItem) {
                                FilterVo filterVo = ((FilterSettingItem) item).getFilter();
                                String stateKey = getStateKey(filterVo);
                                if (initialStates.containsKey(stateKey)) {
                                    boolean isEnabled = initialStates.get(stateKey);
                                    if (isEnabled != filterVo.isEnabled()) {
                                        filterVo.setEnabled(isEnabled);
                                    }
                                }
                            }
                        }
                        dialog.dismiss();
                        closePanel();
                    }
                }).setAlertButtonPosi(R.string.filter_setting_question_btn_save).setAlertButtonNega(R.string.filter_setting_question_btn_cancel).show();
            } else {
                closePanel();
            }
        }
        return true;
    }

    private void closePanel() {
        // Refreshes and sorts the manager's top items first. The close then finishes in a fixed
        // order: hide the wrapper, collectSelected, callback.onClosed, removeFromActivity.
        if (filterManager != null) {
            filterManager.refreshTopItems();
            filterManager.sortTopItems();
        }

        if (hintView != null) {
            hintView.animate().alpha(0f).setDuration(100).start();
        }
        // Without a context no animation can be loaded, so the closing steps run at once;
        // otherwise they run when the 100 ms slide-down ends.
        if (getContext() == null) {
            if (wrapperLayout != null) {
                wrapperLayout.setVisibility(View.GONE);
            }
            collectSelected();
            if (callback != null) {
                callback.onClosed();
            }
            removeFromActivity();
        } else {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            animation.setDuration(100);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    if (wrapperLayout != null) {
                        wrapperLayout.setVisibility(View.GONE);
                    }

                    collectSelected();

                    if (callback != null) {
                        callback.onClosed();
                    }
                    removeFromActivity();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrapperLayout.startAnimation(animation);
        }

    }

    /**
     * Does nothing but just for override point.
     */
    public boolean isPinned(FilterVo filterVo) {
        // For override point
        return false;
    }

    public boolean isAnimating() {
        // True only from the start to the end or cancel of the height animator, and during the
        // closing slide.
        return animating;
    }

    private void showToast(String message, boolean isSuccess) {
        // Sets the message and a green or red background, fades in over 400 ms, then after a 700
        // ms pause fades out over 500 ms and hides the view. An exception thrown along the way is
        // caught and ignored, and no toast appears.
        try {
            toastView.setText(message);
            if (isSuccess) {
                toastView.setBackgroundResource(R.drawable.shape_toast_green);
            } else {
                toastView.setBackgroundResource(R.drawable.shape_toast_red);
            }

            EffectAnimator.with(Effect.FadeIn).duration(400L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    EffectAnimator.with(Effect.FadeOut).duration(500L).delay(700L).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            toastView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            toastView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).playOn(toastView);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(toastView);
        } catch (Exception ex) {

        }
    }
}
