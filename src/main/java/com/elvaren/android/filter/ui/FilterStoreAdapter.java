/*
 * Adapts a filter store screen to a five-column RecyclerView grid in which one list of positions
 * covers two regions. Plain filter rows come first (an optional header, then the store and best
 * filter lists, then an optional footer), followed by section rows from sectionItems: a premium
 * header with preloaded premium cards, an optional "more" row, and a Best header with ranked
 * cards. The constructor measures the screen, registers listeners on the FilterManager and fills
 * the sections, either at once or when the manager's load or list callback fires. toDataPosition
 * and toAdapterPosition convert between section indexes and adapter positions. Every insert or
 * removal shifts the stored selectedPosition so the previously selected row can still be
 * refreshed. release must be called to unregister the four manager listeners.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;

import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.manager.base.BaseFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.ui.store.BestViewHolder;
import com.elvaren.android.filter.ui.store.HeaderViewHolder;
import com.elvaren.android.filter.ui.store.MoreViewHolder;
import com.elvaren.android.filter.ui.store.PremiumViewHolder;
import com.elvaren.android.filter.ui.store.StoreItem;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.log.Logger;

import b.a.a.a.b_2;

/**
 * Each section row carries its own view type (5 to 8) and grid span. Rows of the two filter lists
 * use type 1 and are bound by the base FilterAdapter holders.
 */
public class FilterStoreAdapter extends FilterAdapter {
    private FilterVo selectedItem = null;
    private ArrayList<FilterVo> storeItems;
    private ArrayList<FilterVo> bestItems;
    private ArrayList<StoreItem> sectionItems;
    private float spaceSize;
    private float lrMargin;
    /**
     * squareSize and rectWidth start at zero and are replaced in the constructor by two and three
     * grid units. They become the widths of Best cards and the height of the Best row.
     */
    private float squareSize = 0;
    private float rectWidth = 0;
    private float cornerRadius = 0.5f;
    private float halfSpace;
    private float quarterSpace;
    /**
     * Adapter position of the row selected last, or -1 when that filter is not found. selectFilter
     * and applySelection use it to redraw the old row, and the insert and remove handlers shift it
     * to follow that row.
     */
    private int selectedPosition;
    private float unitWidth;
    private Drawable downDrawable;
    private Drawable downDoneDrawable;
    private int downWidth;
    private int downHeight;

    private GridLayoutManager layoutManager;
    /**
     * Height in pixels given to each premium card's container in onCreateViewHolder. It is derived
     * from the grid width in the constructor.
     */
    private int premiumHeight = 0;
    /**
     * The single selection overlay currently shown. highlightSelected hides it before it shows
     * another one, so at most one overlay is visible.
     */
    private View selectedView;


    private Context context;
    /**
     * Public so that callers may also set it directly instead of through setListener. Every click
     * handler below reports the clicked or selected position to it.
     */
    public PageChangeListener pageChangeListener;

    /**
     * The order matters: sizes are computed before any holder is created, updateSelection runs
     * before the sections exist, and loadItems runs only after the manager's list is ready.
     */
    public FilterStoreAdapter(FilterManager manager, DisplayHelper displayHelper, boolean filterEnabled, Context context) {
        super(manager, displayHelper, filterEnabled);
        storeItems = manager.getFilterList(Integer.valueOf(-2));
        bestItems = manager.getFilterList(Integer.valueOf(-1));
        sectionItems = new ArrayList<>();
        this.context = context;
        spaceSize = getFilterManager().getResources().getDimension(R.dimen.fragment_filter_recycler_space_size);
        lrMargin = getFilterManager().getResources().getDimension(R.dimen.fragment_filter_recycler_lr_margin);
        halfSpace = getFilterManager().getResources().getDimension(R.dimen.fragment_filter_recycler_space_half);
        quarterSpace = halfSpace / 2;
        // One grid unit is a fifth of the screen width left after two spaces. For example, a width
        // of 1080 px and a space of 30 px give (1080 - 60) / 5 = 204 px, a square of 408 px and a
        // rect of 612 px.
        unitWidth = (AppConfig.screenSize.x - (spaceSize * 2)) / 5;
        squareSize = unitWidth * 2;
        rectWidth = unitWidth * 3;
        // Scales the card width (five units less both side margins) by 211/550. Continuing the
        // example with lrMargin 20: (1020 - 40) / 550 * 211 = 375.96, which is truncated to 375
        // px.
        premiumHeight = (int) ((((unitWidth * 5) - (lrMargin * 2)) / 550f) * 211);
        cornerRadius = displayHelper.dpToPx(3);
        downDrawable = ContextCompat.getDrawable(context, R.drawable.pic_ic_down);
        downDoneDrawable = ContextCompat.getDrawable(context, R.drawable.pic_ic_down_done);
        // Only the "down" drawable is measured. Its size is passed to both view holder types and
        // is used for the "done" image as well.
        downWidth = downDrawable.getIntrinsicWidth();
        downHeight = downDrawable.getIntrinsicHeight();
        // Passes false so the selection is only highlighted and nothing is saved back to the
        // manager. Section rows do not exist yet, so a selection that lives among them resolves to
        // -1 here.
        updateSelection(false);
        if (getFilterManager() != null) {
            getFilterManager().addFilterListener(filterListener);
            getFilterManager().addCountListener(countListener);
            getFilterManager().addContentListener(contentListener);
            getFilterManager().addDataObserver(dataObserver);
            if (getFilterManager().isListReady()) {
                loadItems();
            } else {
                // The sections are built on the first progress callback rather than on onReady.
                // The listener then removes itself, so loadItems runs only once from this path.
                getFilterManager().addLoadListener(new FilterManager.LoadListener() {
                    @Override
                    public void onProgress(int percent, int remain) {
                        loadItems();
                        notifyDataSetChanged();
                        if (getFilterManager() != null) getFilterManager().removeLoadListener(this);
                    }

                    @Override
                    public void onReady() {

                    }
                });
            }
        }
    }

    public void setLayoutManager(GridLayoutManager manager) {
        layoutManager = manager;
    }

    /**
     * Selects the manager's current filter only if it is already downloaded. A filter that still
     * needs a download stays unhighlighted.
     */
    private void updateSelection(boolean save) {
        if (getFilterManager() != null) {
            if (getFilterManager().getSelectedFilter() != null) {
                FilterVo selected = (FilterVo) getFilterManager().getSelectedFilter();
                if (!selected.needsDownload()) {
                    selectFilter(selected, save);
                }
            }
        }
    }

    /**
     * Appends to sectionItems without clearing it first, so each call adds another set of rows.
     * The premium part is built only when the manager offers proposals: a header, up to
     * getStorePreloadCount cards, and a "more" row.
     */
    public void loadItems() {
        if (getFilterManager() != null) {
            if (getFilterManager().getProposeFilters() != null && getFilterManager().getProposeFilters().size() > 0) {
                sectionItems.add(new StoreItem.HeaderItem(com.elvaren.android.filter.R.drawable.sample_ic_new, com.elvaren.android.filter.R.string.store_head_premium, StoreItem.ItemType.PREMIUM));
                // addPremiumItem stops adding once every proposal has a card, so a preload count
                // larger than the proposal list adds no duplicates.
                for (int i = 0; i < getFilterManager().getStorePreloadCount(); i++) {
                    addPremiumItem();
                }
                // The "more" row is added only when the preload count is below the number of
                // proposals, meaning there is something left for insertFunctionItems to reveal.
                if (getFilterManager().getProposeFilters() != null && getFilterManager().getStorePreloadCount() < getFilterManager().getProposeFilters().size()) {
                    sectionItems.add(new StoreItem.MoreItem());
                }
            }
            loadBestSection();
        }
    }

    /**
     * If the premium data is already loaded, the Best rows are added immediately. Otherwise a
     * one-shot list listener adds them later and refreshes the whole list, because their positions
     * follow every premium row.
     */
    private void loadBestSection() {
        if (getFilterManager() != null && sectionItems != null) {
            if (getFilterManager().isPremiumLoaded()) {
                addBestSection();
            } else {
                getFilterManager().setListListener(new FilterManager.ListListener() {
                    @Override
                    public void onItems(ArrayList<StoreItem.BestItem> items) {
                        // Clears the listener first, so a second onItems call cannot append the
                        // Best section twice.
                        getFilterManager().setListListener(null);
                        addBestSection();
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Computes each Best card's margins once, while appending it: setProgress stores the left
     * margin and setState the right margin, which bindBestItem later applies to the container.
     * Cards fill a five-span row either alone (FILL_ALL), as square plus rect (2 + 3), or as two
     * squares, one of which is widened to span 3.
     */
    private void addBestSection() {
        if (getFilterManager() != null && getFilterManager().getPremiumItems() != null && getFilterManager().getPremiumItems().size() > 0) {
            sectionItems.add(new StoreItem.HeaderItem(R.drawable.sample_ic_best, R.string.store_head_best, StoreItem.ItemType.BEST));
            // Items are laid out two to a row; "pair" is true when the item starts a new row
            boolean pair = true;
            boolean left = true;
            int index = 0;
            StoreItem.BestItem previous = null;
            for (StoreItem.BestItem item : getFilterManager().getPremiumItems()) {
                switch (item.getRatio()) {
                    // A full-width card fills its row by itself, gets lrMargin on both sides and
                    // makes the next card start a new row.
                    case FILL_ALL:
                        item.setProgress((int) lrMargin);
                        item.setState((int) lrMargin);
                        pair = true;
                        break;
                    case SQUARE:
                    case SQUARE_BIG:
                        // The first card in a row gets the outer left margin. The second card gets
                        // the outer right margin, and the gap between the two is set depending on
                        // the pair.
                        if (pair) {
                            item.setProgress((int) lrMargin);
                        } else {
                            item.setState((int) lrMargin);
                            if (previous != null) {
                                if (previous.getRatio() == StoreItem.RatioType.RECT) {
                                    // Rect then square: the rect on the left gets a half space as
                                    // its right margin to form the gap.
                                    previous.setState((int) halfSpace);
                                } else if (previous.getRatio() == StoreItem.RatioType.SQUARE) {
                                    // two squares in a row: alternately widen the right or the left one
                                    if (left) {
                                        // Two squares span only 4 of 5 columns, so one of them
                                        // becomes SQUARE_BIG (span 3). bindBestItem still draws it
                                        // squareSize wide, so the spare unit becomes its outer
                                        // margin: unitWidth on the right here, or on the left of
                                        // the previous card in the else branch. Toggling left puts
                                        // the spare unit on alternating sides for successive
                                        // square pairs.
                                        item.setRatio(StoreItem.RatioType.SQUARE_BIG);
                                        item.setProgress((int) halfSpace);
                                        item.setState((int) unitWidth);
                                    } else {
                                        previous.setRatio(StoreItem.RatioType.SQUARE_BIG);
                                        previous.setProgress((int) unitWidth);
                                        previous.setState((int) halfSpace);
                                    }
                                    left = !left;

                                }
                            }
                        }
                        pair = !pair;
                        break;
                    // Unlike squares, rects are never widened. Each RECT still toggles pair, so
                    // two rects in a row count as a pair.
                    case RECT:
                        if (pair) {
                            item.setProgress((int) lrMargin);
                        } else {
                            item.setState((int) lrMargin);
                            if (previous != null && previous.getRatio() == StoreItem.RatioType.SQUARE) {
                                // Square then rect: the rect's left margin becomes the half-space
                                // gap.
                                item.setProgress((int) halfSpace);
                            }
                        }
                        pair = !pair;
                        break;
                }

                sectionItems.add(item);
                index++;
                previous = item;
            }
        }
    }

    /**
     * Counts premium cards by scanning the whole list on every call. addPremiumItem and
     * insertPremiumAt use this count as the index of the next proposal to show.
     */
    public int countPremiumItems() {
        int count = 0;
        if (sectionItems != null) {
            for (StoreItem item : sectionItems) {
                if (item instanceof StoreItem.PremiumItem) count++;
            }
        }
        return count;
    }

    /**
     * Appends the next unshown proposal, at index countPremiumItems(). For example, with 2 cards
     * present and 5 proposals, it adds proposal 2; with 5 cards present it adds nothing.
     */
    private void addPremiumItem() {
        if (getFilterManager() != null && getFilterManager().getProposeFilters() != null) {
            if (getFilterManager().getProposeFilters().size() > countPremiumItems()) {
                sectionItems.add(new StoreItem.PremiumItem((FilterVo) getFilterManager().getProposeFilters().get(countPremiumItems())));
            }
        }
    }

    /**
     * Inserts the next unshown proposal at the given section index, which is not an adapter
     * position. It returns false when every proposal is already shown, and insertFunctionItems
     * uses that to stop.
     */
    public boolean insertPremiumAt(int position) {
        if (getFilterManager() != null && getFilterManager().getProposeFilters() != null) {
            if (getFilterManager().getProposeFilters().size() > countPremiumItems()) {
                int index = countPremiumItems();
                FilterVo filter = (FilterVo) getFilterManager().getProposeFilters().get(index);
                sectionItems.add(position, new StoreItem.PremiumItem(filter));
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Header and footer are resolved first. Any other position that does not fall in
        // sectionItems, or whose item type has no mapping, is a plain filter row (type 1).
        int type = getSpecialViewType(position);
        if (type == -1) {
            // The position is lowered past the header for the range check and raised again before
            // conversion, so toDataPosition still receives the full adapter position.
            if (hasHeader()) position--;
            if (sectionItems != null && getStoreItemCount() <= position) {
                int pos = toDataPosition(position + (hasHeader() ? 1 : 0));
                if (pos >= 0 && pos < sectionItems.size()) {
                    switch (sectionItems.get(pos).getViewType()) {
                        case HEADER_ITEM:
                            return 5;
                        case PREMIUM:
                            return 6;
                        case BEST:
                            return 7;
                        case FUNCTION_MORE:
                            return 8;
                    }
                }
            }
            type = 1;
        }
        return type;
    }

    /**
     * Section index from adapter position, skipping the store and best rows and any header or
     * footer. For example, with 3 store items, 2 best items, a header and a footer, position 7
     * maps to 7 - 5 - 1 - 1 = 0. The result is negative for positions before the section rows.
     */
    public int toDataPosition(int position) {
        return position - getStoreItemCount() - (hasHeader() ? 1 : 0) - (hasFooter() ? 1 : 0);
    }

    /**
     * Inverse of toDataPosition. In the same example, section index 0 maps back to 7.
     */
    private int toAdapterPosition(int position) {
        return getStoreItemCount() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0) + position;
    }

    @Override
    public int getSpecialViewType(int position) {
        // Header is always position 0. The footer position is checked against the combined size of
        // the two filter lists.
        if (hasHeader() && position == 0) {
            return 3;
        } else if (hasFooter() && position == (storeItems != null ? storeItems.size() : 0) + (bestItems != null ? bestItems.size() : 0)) {
            return 4;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Types 5 to 8 build the section holders here and attach this adapter's click listeners.
        // Types 1, 3, 4 and any unmatched type fall through to the base adapter.
        switch (viewType) {
            case 5:
                holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_store_header, parent, false), getScaleHelper());
                break;
            case 6:
                View premiumLine = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_store_premium, parent, false);
                PremiumViewHolder premiumHolder = new PremiumViewHolder(premiumLine, getScaleHelper(), cornerRadius, downWidth, downHeight);
                holder = premiumHolder;
                premiumHolder.setItemListener(premiumItemListener);
                // Sets a half-space bottom gap and forces the container height to premiumHeight.
                // If the layout params are not margin params, the cast throws, and the exception
                // is only logged so the holder is still returned.
                try {
                    premiumLine.setPadding(premiumLine.getPaddingLeft(), premiumLine.getPaddingTop(), premiumLine.getPaddingRight(), (int) halfSpace);
                    ViewGroup.MarginLayoutParams newParams = (ViewGroup.MarginLayoutParams) premiumHolder.container.getLayoutParams();
                    newParams.height = premiumHeight;
                    premiumHolder.container.setLayoutParams(newParams);
                } catch (Exception e) {
                    Logger.d("FilterStore", "Exception : " + e.toString());
                    e.printStackTrace();
                }
                break;
            case 7:
                BestViewHolder bestHolder = new BestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_store_best, parent, false), getScaleHelper(), cornerRadius, downWidth, downHeight);
                holder = bestHolder;
                bestHolder.setItemListener(bestItemListener);
                // Every Best row is one square tall, so square and rect cards in the same grid row
                // line up. Widths are set per item at bind time.
                DisplayHelper.setHeight((int) squareSize, bestHolder.container);
                break;
            case 8:
                MoreViewHolder moreHolder = new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_store_function_more, parent, false));
                holder = moreHolder;
                moreHolder.setClickListener(moreClickListener);
                break;
        }
        return holder == null ? super.onCreateViewHolder(parent, viewType) : holder;
    }

    /**
     * Marks the selected row through its v_sel view. If the row is not laid out or has no such
     * view, nothing is shown; bindBestItem and bindPremiumHolder call this again when the row is
     * bound.
     */
    private void highlightSelected(int position) {
        if (selectedView != null) {
            selectedView.setVisibility(View.GONE);
            selectedView = null;
        }
        if (layoutManager != null) {
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
                View sel = view.findViewById(R.id.v_sel);
                if (sel != null) {
                    sel.setVisibility(View.VISIBLE);
                    selectedView = sel;
                }
            }
        }
    }

    /**
     * True only for rows of the two filter lists. Section rows are highlighted through
     * highlightSelected instead of a full rebind.
     */
    private boolean isSelectedViewType(int adapterPosition) {
        return getItemViewType(adapterPosition) == 1;
    }

    /**
     * The local selectedPosition shadows the field: the new position is computed first, and the
     * field still holds the old one until the last line. That lets both rows be refreshed.
     */
    private void selectFilter(FilterVo filter, boolean save) {
        selectedItem = filter;
        int selectedPosition = getLabel(filter);
        highlightSelected(selectedPosition);

        if (save) {
            getFilterManager().saveSelection(filter.getId(), filter);
            getFilterManager().setSelectedState(false, enabled);
        }
        // Refreshes the new row, then the old row. Each row is refreshed only if it is a type 1
        // filter row; a -1 position gives no refresh there either.
        if (isSelectedViewType(selectedPosition)) notifyItemChanged(selectedPosition);
        if (isSelectedViewType(this.selectedPosition))
            notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
    }

    /**
     * Like selectFilter with saving, except that it stores only the id via setSelectedId and asks
     * the manager to resolve the local asset instead of calling saveSelection. It is used for
     * premium and Best cards that may not be downloaded.
     */
    private void applySelection(FilterVo filter) {
        //이전 선택 해제, 현재 선택 적용
        selectedItem = filter;
        int selectedPosition = getLabel(filter);
        highlightSelected(selectedPosition);
        getFilterManager().setSelectedId(filter.getId());
        getFilterManager().resolveLocalAsset(filter);

        getFilterManager().setSelectedState(false, enabled);
        if (isSelectedViewType(selectedPosition)) notifyItemChanged(selectedPosition);
        if (isSelectedViewType(this.selectedPosition))
            notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
    }

    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Expects the adapter position of the "more" row. Each new card is inserted at the position
     * the "more" row currently holds, which pushes that row down. For example, with the "more" row
     * at section index 4 and a more count of 3, cards go to 4, 5 and 6, and the "more" row ends at
     * 7.
     */
    public void insertFunctionItems(int position) {
        if (sectionItems != null && getFilterManager() != null) {
            int insertCount = 0;
            boolean lastItem = false;
            for (int i = 0; i < getFilterManager().getStoreMoreCount(); i++) {
                // insertPremiumAt takes a section index, so the adapter position plus offset is
                // converted for each insert.
                if (!insertPremiumAt(toDataPosition(position + i))) {
                    //no more item

                    lastItem = true;
                    break;
                }
                insertCount++;
            }
            if (insertCount == 1) {
                notifyItemInserted(position);
            } else if (insertCount > 0) {
                notifyItemRangeInserted(position, insertCount);
            }
            //결국 List size랑 Premimum items count 같으면 무조건 lastitem == true
            if (getFilterManager().getProposeFilters() != null && getFilterManager().getProposeFilters().size() == countPremiumItems())
                lastItem = true;
            // Once no proposal is left, the first "more" row is removed, since pressing it could
            // reveal nothing further.
            if (lastItem && sectionItems != null) {
                for (int i = 0; i < sectionItems.size(); i++) {
                    StoreItem item = sectionItems.get(i);
                    if (item != null && item.getViewType() == StoreItem.ItemType.FUNCTION_MORE) {
                        sectionItems.remove(i);
                        notifyItemRemoved(toAdapterPosition(i));
                        break;
                    }
                }
            }
            // Moves a selection below the tap point down by the cards inserted, and up by one when
            // the "more" row was removed.
            if (selectedPosition > position) {
                selectedPosition = selectedPosition + insertCount + (lastItem ? -1 : 0);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Section holders read their item by converting the adapter position to a section index.
        // Types 1, 3 and 4 and anything else go to the base class or to the type-1 lookup below.
        switch (viewHolder.getItemViewType()) {
            case 1:
                if (viewHolder instanceof FilterViewHolder2) {
                    FilterVo item = null;
                    // Treats the position as an index over the store list followed by the best
                    // list. For example, with 3 store items, position 4 reads best item 1. A
                    // position past both lists leaves item null, and nothing is bound.
                    if (hasStoreItems()) {
                        if (storeItems.size() > position) {
                            item = storeItems.get(position);
                        } else if (hasBestItems()) {
                            int pos = position - storeItems.size();
                            if (pos < bestItems.size())
                                item = bestItems.get(pos);
                        }
                    } else if (hasBestItems() && bestItems.size() > position) {
                        item = bestItems.get(position);
                    }
                    if (item != null) bindFilterHolder((FilterViewHolder2) viewHolder, item);
                }
                break;
            case 5:
                if (viewHolder instanceof HeaderViewHolder) {
                    StoreItem.HeaderItem headerItem = (StoreItem.HeaderItem) sectionItems.get(toDataPosition(position));
                    bindHeader((HeaderViewHolder) viewHolder, headerItem);
                }
                break;
            case 6:
                if (viewHolder instanceof PremiumViewHolder) {
                    StoreItem.PremiumItem premiumItem = (StoreItem.PremiumItem) sectionItems.get(toDataPosition(position));
                    bindPremiumHolder((PremiumViewHolder) viewHolder, premiumItem, position);
                }
                break;
            case 7:
                if (viewHolder instanceof BestViewHolder) {
                    int pos = toDataPosition(position);
                    StoreItem.BestItem bestItem = (StoreItem.BestItem) sectionItems.get(pos);
                    bindBestItem((BestViewHolder) viewHolder, bestItem, position);
                }
                break;
            default:
                super.onBindViewHolder(viewHolder, position);
                break;
        }
    }

    /**
     * Builds base URL + file key + ratio suffix + image extension, so each ratio loads its own
     * image. It returns null when the filter, ratio or name is missing, and then no image is
     * requested.
     */
    private String buildBestImageUrl(StoreItem.BestItem item) {
        if (item != null && item.getFilter() != null && item.getRatio() != null && item.getFilter().getName() != null) {
            String name = item.getFilter().getFileKey();
            String url = FilterManager.getBaseUrl() + name + item.getRatio().getSuffix() + getFilterManager().getImageExtension();
            return url;
        }
        return null;
    }

    private void bindBestItem(final BestViewHolder holder, StoreItem.BestItem item, int position) {
        // Squares (including widened ones) are two units wide and rects three. Full-width cards
        // match the parent and use the larger "long" font size.
        if (item.getRatio() == StoreItem.RatioType.SQUARE || item.getRatio() == StoreItem.RatioType.SQUARE_BIG) {
            DisplayHelper.setWidth((int) squareSize, holder.container);
            float textSize = getScaleHelper().getFontSize(R.dimen.filter_store_best_font_size);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else if (item.getRatio() == StoreItem.RatioType.RECT) {
            DisplayHelper.setWidth((int) rectWidth, holder.container);
            float textSize = getScaleHelper().getFontSize(R.dimen.filter_store_best_font_size);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else if (item.getRatio() == StoreItem.RatioType.FILL_ALL) {
            DisplayHelper.setWidth(ViewGroup.LayoutParams.MATCH_PARENT, holder.container);
            float textSize = getScaleHelper().getFontSize(R.dimen.filter_store_best_long_font_size);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // The download button is enabled only while the filter still needs a download. Otherwise
        // it shows the "done" image and cannot be pressed.
        if (item.getFilter().needsDownload()) {
            holder.downloadButton.setNormalImage(downDrawable);
            holder.downloadButton.setEnabled(true);
        } else {
            holder.downloadButton.setNormalImage(downDoneDrawable);
            holder.downloadButton.setEnabled(false);
        }
        holder.downloadButton.refresh();


        String url = buildBestImageUrl(item);

        // Rank 1 gets its own background drawable, and every other rank shares one.
        if (item.getIndex() == 1) {
            holder.rankLayout.setBackgroundResource(R.drawable.draw_filter_store_rank_top);
        } else {
            holder.rankLayout.setBackgroundResource(R.drawable.draw_filter_store_rank);
        }
        holder.rankText.setText("" + item.getIndex());
        // Shows the filter's colour at full opacity with the image hidden. When the image arrives,
        // both fade over 700 ms, so the colour acts as the placeholder. Because recycled holders
        // reuse the same views, the colour is reset on every bind.
        if (url != null) {
            holder.bestBackground.setAlpha(1.0f);
            holder.setBackgroundColor(item.getFilter().getColor());
            holder.image.setAlpha(0.0f);
            Glide.with(context)
                    .load(url)
                    .bitmapTransform(new b_2(context, (int) cornerRadius, 0))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget() {
                        @Override
                        public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                            showDrawable((GlideDrawable) resource, glideAnimation);
                        }

                        public void showDrawable(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            if (glideDrawable != null) {
                                holder.image.setImageDrawable(glideDrawable);
                                holder.image.animate().alpha(1.0f).setDuration(700).start();
                                holder.bestBackground.animate().alpha(0.0f).setDuration(700).start();
                            }
                        }
                    });
        }
        // Applies the margins chosen in addBestSection; together with the width these make the
        // cards fill their row.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
        params.leftMargin = item.getProgress();
        params.rightMargin = item.getState();
        holder.container.setLayoutParams(params);
        holder.nameText.setText(item.getFilter().getName());
        // Compares by reference with the manager's selected filter. A matching card is highlighted
        // through highlightSelected, and any other card hides its own overlay.
        if (getCurrentSelection() == item.getFilter()) {
            highlightSelected(position);
        } else {
            holder.selectionView.setVisibility(View.GONE);
        }
    }

    private void bindHeader(HeaderViewHolder holder, StoreItem.HeaderItem headerItem) {
        holder.icon.setImageResource(headerItem.getIconRes());
        holder.text.setText(headerItem.getTitleRes());
    }

    /**
     * Premium cards always use the "_fill" image variant and always show the plain download image,
     * so their button is never switched to the "done" state.
     */
    private void bindPremiumHolder(final PremiumViewHolder holder, StoreItem.PremiumItem premiumItem, int position) {
        if (premiumItem != null && premiumItem.getFilter() != null && getFilterManager() != null) {
            String url = FilterManager.getBaseUrl() + premiumItem.getFilter().getFileKey() + "_fill" + getFilterManager().getImageExtension();

            holder.background.setAlpha(1.0f);
            holder.setBackgroundColor(premiumItem.getFilter().getColor());
            holder.image.setAlpha(0.0f);
            Glide.with(getFilterManager().getContext())
                    .load(url)
                    .bitmapTransform(new b_2(context, (int) cornerRadius, 0))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(new SimpleTarget() {
                        @Override
                        public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                            showDrawable((GlideDrawable) resource, glideAnimation);
                        }

                        public void showDrawable(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            if (glideDrawable != null) {
                                holder.image.setImageDrawable(glideDrawable);
                                holder.image.animate().alpha(1.0f).setDuration(700).start();
                                holder.background.animate().alpha(0.0f).setDuration(700).start();
                            }
                        }
                    });

            holder.nameText.setText(premiumItem.getFilterName());
            holder.downloadButton.setNormalImage(downDrawable);
            holder.downloadButton.refresh();
        }
        // This check sits outside the null guard above, so premiumItem must be non-null when it is
        // reached.
        if (getCurrentSelection() == premiumItem.getFilter()) {
            highlightSelected(position);
        } else {
            holder.selectionView.setVisibility(View.GONE);
        }
    }

    /**
     * Spans assume a five-column grid. Section header, premium and "more" rows take the full
     * width, Best cards take 5, 2 or 3 columns by ratio, and filter rows take one column.
     */
    public int getSpanSize(int position) {
        switch (getItemViewType(position)) {
            case 5:
            case 6:
            case 8:
                return 5;
            case 7:
                if (sectionItems != null && getStoreItemCount() <= position) {
                    int pos = toDataPosition(position);
                    if (pos >= 0 && pos < sectionItems.size()) {
                        StoreItem item = sectionItems.get(pos);
                        if (item != null && item instanceof StoreItem.BestItem) {
                            StoreItem.BestItem bestItem = (StoreItem.BestItem) item;
                            switch (bestItem.getRatio()) {
                                case FILL_ALL:
                                    return 5;
                                case SQUARE:
                                    return 2;
                                case SQUARE_BIG:
                                    return 3;
                                case RECT:
                                    return 3;
                            }
                        }
                    }
                }
                // A Best row whose item cannot be found, or whose ratio is unmatched, falls back
                // to a single column.
                return 1;
        }
        return 1;
    }

    public boolean hasAnyItems() {
        return hasStoreItems() || hasBestItems();
    }

    public boolean hasStoreItems() {
        return storeItems != null && storeItems.size() > 0;
    }

    public boolean hasBestItems() {
        return bestItems != null && bestItems.size() > 0;
    }

    public boolean hasSectionItems() {
        return sectionItems != null && sectionItems.size() > 0;
    }

    /**
     * Number of plain filter rows: store plus best items. Both position converters offset section
     * indexes by this count.
     */
    private int getStoreItemCount() {
        int count = 0;
        if (storeItems != null) count += storeItems.size();
        if (bestItems != null) count += bestItems.size();
        return count;
    }

    @Override
    public int getItemCount() {
        int count = getStoreItemCount();
        if (sectionItems != null) count += sectionItems.size();
        return count + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    @Override
    public void release() {
        if (getFilterManager() != null) {
            getFilterManager().removeFilterListener(filterListener);
            getFilterManager().removeCountListener(countListener);
            getFilterManager().removeContentListener(contentListener);
            getFilterManager().removeDataObserver(dataObserver);
        }
        super.release();
    }

    @Override
    protected FilterItemListener getItemClickListener() {
        return filterItemListener;
    }

    /**
     * Whatever item changed, only the remembered selected row is redrawn, and only if its position
     * is inside the list.
     */
    private BaseFilterManager.FilterDataObserver<FilterVo> dataObserver = new BaseFilterManager.FilterDataObserver<FilterVo>() {
        @Override
        public void onItemChanged(Object container, FilterVo filterVo, int index) {
            if (selectedPosition >= 0 && selectedPosition < getItemCount())
                notifyItemChanged(selectedPosition);
        }
    };

    private BaseFilterManager.ContentListener<FilterVo> contentListener = new BaseFilterManager.ContentListener<FilterVo>() {

        // When the manager reports a new filter, it is treated as just obtained. A row is inserted
        // after the filter rows, and the filter is selected and saved. Then its premium card is
        // removed or its Best card refreshed.
        @Override
        public void onItemAdded(FilterVo vo) {
            // The old selection is read after the insert notification but before selectFilter
            // overwrites selectedPosition. That way it can be redrawn when it is a filter row.
            notifyItemInserted(getStoreItemCount());
            int lastSelected = selectedPosition;
            selectFilter(vo, true);
            if (lastSelected >= 0 && lastSelected < getStoreItemCount())
                notifyItemChanged(lastSelected);
            if (sectionItems != null) {
                for (int i = 0; i < sectionItems.size(); i++) {
                    StoreItem item = sectionItems.get(i);
                    if (item.getViewType() == StoreItem.ItemType.PREMIUM) {
                        if (((StoreItem.PremiumItem) item).getFilter() == vo) {
                            // Removes the card without stepping back i, and the loop goes on from
                            // the next index.
                            sectionItems.remove(i);
                            int adapterIndex = toAdapterPosition(i);
                            notifyItemRemoved(adapterIndex);

                            int more = findFunctionMorePosition();
                            // With no premium card left but a "more" row present, the next batch
                            // is pulled in from the "more" row. If there are no proposals left,
                            // the premium header is removed instead.
                            if (countPremiumItems() <= 0 && more > 0) {
                                insertFunctionItems(more);
                            } else if (getFilterManager().getProposeFilters() != null && getFilterManager().getProposeFilters().size() <= 0) {
                                //Premium header 제거
                                int premium = findHeaderPosition(StoreItem.ItemType.PREMIUM);
                                // findHeaderPosition returns an adapter position, which is
                                // converted back to a section index before removal. The adapter
                                // position is still used for the notification.
                                int premiumDataPosition = toDataPosition(premium);
                                sectionItems.remove(premiumDataPosition);
                                notifyItemRemoved(premium);
                            }
                            if (pageChangeListener != null) pageChangeListener.onPageChanged(selectedPosition);
                        }
                    } else if (item.getViewType() == StoreItem.ItemType.BEST) {
                        if (item.getFilter() == vo) {
                            int adapterPos = toAdapterPosition(i);
                            if (adapterPos >= 0 && adapterPos < getStoreItemCount()) {
                                notifyItemChanged(adapterPos);
                            }
                            if (pageChangeListener != null) pageChangeListener.onPageChanged(selectedPosition);
                        }
                    }
                }
            }
        }
    };


    /**
     * Translates the manager's insert and remove callbacks into notifications for filter rows, and
     * keeps selectedPosition on the same filter.
     */
    public BaseFilterManager.FilterListener<FilterVo> filterListener = new BaseFilterManager.FilterListener() {
        @Override
        public void onItemRemoved(Object container, int index) {
            handleRemoved((FilterVo) container, index);
        }

        @Override
        public void onItemInserted(Object container, int index) {
            handleInserted((FilterVo) container, index);
        }

        public void handleRemoved(FilterVo item, int index) {
            // A removal index may equal the list size, since the list has already shrunk by the
            // time the callback arrives.
            if (storeItems != null && index >= 0 && index < storeItems.size() + 1) {
                notifyItemRemoved(index);
                // hasHeader and hasFooter turn false once neither list has items. In that case an
                // extra removal is reported for the same index.
                if (storeItems.size() == 0 && index == 0 && !hasBestItems()) {
                    notifyItemRemoved(index);
                }
                if (selectedPosition > index) {
                    selectedPosition -= 1;
                }
            }
        }

        public void handleInserted(FilterVo item, int index) {
            // Only indexes inside the store list are reported as inserted, and a selection at or
            // before the index is left unchanged.
            if (storeItems != null && index >= 0 && index < storeItems.size()) {
                notifyItemInserted(index);
                if (selectedPosition > index) {
                    selectedPosition += 1;
                }
            }
        }
    };

    /**
     * On every count update, if no "more" row exists, one is added. It goes right before the Best
     * header, which pushes that header down, or at the end when there is no Best header.
     */
    private FilterManager.CountListener countListener = new FilterManager.CountListener() {
        @Override
        public void onCounts(int typeCount, int processingCount, int size) {
            if (findFunctionMorePosition() == -1 && sectionItems != null) {
                // insert the "more" item before the Best section, or at the end if there is none
                int index = findHeaderPosition(StoreItem.ItemType.BEST);
                // The end position converts to a section index equal to sectionItems.size(). For
                // example, with 5 filter rows, a header, a footer and 6 section rows: (5 + 1 + 1 +
                // 6) - 5 - 1 - 1 = 6, which appends the row.
                if (index == -1)
                    index = getStoreItemCount() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0) + (sectionItems != null ? sectionItems.size() : 0);
                index = toDataPosition(index);
                sectionItems.add(index, new StoreItem.MoreItem());
                notifyItemInserted(toAdapterPosition(index));
            }
        }
    };
    /**
     * The holder passes its adapter position, which is where insertFunctionItems places the first
     * new card.
     */
    private MoreViewHolder.OnMoreClickListener moreClickListener = new MoreViewHolder.OnMoreClickListener() {
        @Override
        public void onMoreClick(int position) {
            insertFunctionItems(position);
        }
    };
    private FilterItemListener filterItemListener = new FilterItemListener() {

        @Override
        public boolean canSelect() {
            return true;
        }

        @Override
        public void onItemClick(View view, int position) {
            int pos = position - (hasHeader() ? 1 : 0);
            FilterVo vo = getFilterItem(pos);

            filterManager.setFilterMode(FilterManager.FilterMode.SELECT);
            if (vo != null && getFilterManager() != null) {
                if (getCurrentSelection() != vo) {
                    // With a user token other than -1, a filter of category -1 stores its own id,
                    // and any other filter stores -2. Then the filter is selected and saved, and
                    // the selection listener is told.
                    if ((int) getFilterManager().getUserToken() != -1 && vo.getCategory() == -1) {
                        getFilterManager().setSelectedId(vo.getId());
                    } else if ((int) getFilterManager().getUserToken() != -1) {
                        getFilterManager().setSelectedId(-2);
                    }
                    selectFilter(vo, true);
                    if (selectionListener != null) {
                        selectionListener.onFilterSelected(vo);
                    }
                    if (pageChangeListener != null) pageChangeListener.onPageChanged(position);
                } else if (selectionListener != null) {
                    selectionListener.onFilterReselected(vo);
                }
            }

            Logger.d("FilterStore", "vo : " + (vo == null ? "Null" : vo.getName()) + " / position : " + position);
        }

        @Override
        public void onItemSelected(Integer id) {
        }

        @Override
        public FilterVo getFilterAt(View view, int position) {
            int pos = position - (hasHeader() ? 1 : 0);
            final FilterVo vo = getFilterItem(pos);
            if (vo != null) {
                if (getFilterManager().isSelectable(vo) && vo.isStoreItem()) {
                    vibrate();
                    getFilterManager().getStrength(vo);
                } else {
                    return null;
                }
            }
            return vo;
        }
    };

    private PremiumViewHolder.OnPremiumItemListener premiumItemListener = new PremiumViewHolder.OnPremiumItemListener() {
        @Override
        public void onItemClick(int position) {

            if (getFilterManager() != null && sectionItems != null) {


                StoreItem item = sectionItems.get(toDataPosition(position));
                filterManager.setFilterMode(FilterManager.FilterMode.SELECT);
                if (item != null && item.getViewType() == StoreItem.ItemType.PREMIUM) {
                    FilterVo vo = item.getFilter();

                    // Tapping the card that is already selected opens the download dialog instead
                    // of selecting it again.
                    if (getCurrentSelection() == vo) {
                        getFilterManager().showDownloadPopup(context, vo, 1);
                    } else {
                        applySelection(vo);
                    }
                    if (pageChangeListener != null) pageChangeListener.onPageChanged(position);
                }
            }

        }


        @Override
        public void onDownloadClick(int position) {
            // Index 0 of sectionItems is the premium header whenever premium cards exist, so only
            // indexes above 0 can be cards.
            if (getFilterManager() != null && sectionItems != null && position > 0) {
                int pos = toDataPosition(position);
                if (pos > 0 && pos < sectionItems.size()) {
                    StoreItem item = sectionItems.get(pos);
                    if (item != null && item.getViewType() == StoreItem.ItemType.PREMIUM) {
                        FilterVo vo = item.getFilter();
                        getFilterManager().showDownloadPopup(context, vo, 1);
                    }
                }
            }
        }
    };
    private BestViewHolder.OnBestItemListener bestItemListener = new BestViewHolder.OnBestItemListener() {
        @Override
        public void onItemClick(int position) {
            int pos = toDataPosition(position);
            if (sectionItems != null && sectionItems.size() > 0 && pos >= 0 && pos < sectionItems.size()) {
                FilterVo vo = ((StoreItem.BestItem) sectionItems.get(pos)).getFilter();
                filterManager.setFilterMode(FilterManager.FilterMode.SELECT);
                if (getFilterManager() != null && vo != null) {
                    if (vo != getCurrentSelection()) {
                        applySelection(vo);
                    } else {
                        if (vo.needsDownload()) {
                            getFilterManager().showDownloadPopup(context, vo, 1);
                        } else if (selectionListener != null) {
                            selectionListener.onFilterReselected(vo);
                        }

                    }
                    if (pageChangeListener != null) pageChangeListener.onPageChanged(position);
                }

            }
        }

        @Override
        public void onDownloadClick(int position) {
            int pos = toDataPosition(position);
            if (sectionItems != null && sectionItems.size() > 0 && pos >= 0 && pos < sectionItems.size()) {
                FilterVo vo = ((StoreItem.BestItem) sectionItems.get(pos)).getFilter();
                if (getFilterManager() != null && vo != null) {
                    if (vo.needsDownload()) {
                        getFilterManager().showDownloadPopup(context, vo, 1);
                    } else {
                        selectFilter(vo, true);
                        if (selectionListener != null) {
                            selectionListener.onFilterReselected(vo);
                        }
                    }
                    if (pageChangeListener != null) pageChangeListener.onPageChanged(position);
                }

            }
        }
    };

    /**
     * Returns the adapter position of the first header of the given type, or -1. Callers convert
     * it back with toDataPosition before editing sectionItems.
     */
    public int findHeaderPosition(StoreItem.ItemType type) {
        if (sectionItems != null) {
            for (int i = 0; i < sectionItems.size(); i++) {
                StoreItem item = sectionItems.get(i);
                if (item instanceof StoreItem.HeaderItem) {
                    if (((StoreItem.HeaderItem) item).getType() == type) return toAdapterPosition(i);
                }
            }
        }
        return -1;
    }

    /**
     * Adapter position of the first "more" row, or -1 when none exists. countListener uses -1 to
     * decide that a new one must be added.
     */
    public int findFunctionMorePosition() {
        if (sectionItems != null) {
            for (int i = 0; i < sectionItems.size(); i++) {
                StoreItem item = sectionItems.get(i);
                if (item instanceof StoreItem.MoreItem) return toAdapterPosition(i);
            }
        }
        return -1;
    }

    /**
     * Index over the store list followed by the best list, without header offset. For example,
     * with 3 store items, index 3 is best item 0.
     */
    public FilterVo getFilterItem(int position) {
        if (hasStoreItems() && position < storeItems.size()) return storeItems.get(position);
        if (hasBestItems() && position - (hasStoreItems() ? storeItems.size() : 0) < bestItems.size())
            return bestItems.get(position - (hasStoreItems() ? storeItems.size() : 0));
        return null;
    }

    // Returns the adapter position of the given filter, or -1
    public int getLabel(FilterVo vo) {
        int position = -1;
        if (vo != null) {
            // Filters of category -1 that are already downloaded are found in bestItems, offset past
            // the store items. Those still needing a download, and any that are neither store
            // items nor of category -1, are looked up among the section rows.
            if (vo.getCategory() == -1) {
                if (vo.needsDownload()) {
                    position = findAdapterPosition(vo);
                } else if (hasBestItems()) {
                    // For example, with 3 store items, the second best item resolves to 1 + 3 = 4.
                    // A filter missing from bestItems gives -1 + 3 = 2.
                    position = bestItems.indexOf(vo) + (hasStoreItems() ? storeItems.size() : 0);
                }
            } else if (vo.isStoreItem()) {
                if (hasStoreItems()) {
                    position = storeItems.indexOf(vo);
                }
            } else {
                position = findAdapterPosition(vo);
            }
        }
        return position;
    }

    /**
     * Compares each section row's filter by reference and converts the first match to an adapter
     * position. Header and "more" rows are included in the scan.
     */
    public int findAdapterPosition(FilterVo vo) {
        if (sectionItems != null && vo != null) {
            for (int i = 0; i < sectionItems.size(); i++) {
                if (sectionItems.get(i).getFilter() == vo) return toAdapterPosition(i);
            }
        }
        return -1;
    }

    @Override
    protected String getSelectedId() {
        return getCurrentSelection() != null ? getCurrentSelection().getName() : null;
    }

    private FilterVo getCurrentSelection() {
        return filterManager != null ? (FilterVo) filterManager.getSelectedFilter() : null;
    }

    /**
     * Redraws the rows of the old and new selection. getLabel may return -1, in which case that
     * refresh goes to position -1.
     */
    public void refreshSelection() {
        if (getFilterManager() != null) {
            selectedItem = (FilterVo) getFilterManager().getSelectedFilter();
            int position = getLabel(getCurrentSelection());
            notifyItemChanged(position);
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
        }
    }

    @Override
    public boolean hasFooter() {
        return hasAnyItems() && super.hasFooter();
    }

    @Override
    public boolean hasHeader() {
        return hasAnyItems() && super.hasHeader();
    }

    public void setListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * onFilterSelected fires when a different filter is picked from the filter rows.
     * onFilterReselected fires when the current one is picked again, or when a downloaded Best
     * filter is tapped again or its download button is pressed.
     */
    public interface SelectionListener {
        public void onFilterSelected(FilterVo vo);

        public void onFilterReselected(FilterVo vo);
    }

    /**
     * Receives an adapter position after a click changes or re-confirms a selection. After a
     * premium card is removed, it receives selectedPosition instead.
     */
    public interface PageChangeListener {
        public void onPageChanged(int index);
    }

}
