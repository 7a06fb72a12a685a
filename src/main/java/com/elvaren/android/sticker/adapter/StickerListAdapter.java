/*
 * Shows a horizontal strip of sticker thumbnails framed by two fixed buttons: row 0 is the recent
 * button, the last row is the settings button, and each row between them is one visible sticker.
 * The visible list is a copy of the full list with hidden stickers removed. Which stickers are
 * hidden is read from SharedPreferences on the first setStickers call and written back in release.
 * Each sticker thumbnail is fetched from a URL built from the sticker's id and type. A selected
 * sticker shows a tinted mark and a bouncing badge.
 */
package com.elvaren.android.sticker.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 스티카 목록을 표시할 때 사용된다.
 */
public class StickerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Result of getItemPosition: whether the selected sticker is the first or last visible one, or
     * neither.
     */
    public enum ItemPosition {
        NONE,
        FIRST_ITEM,
        LAST_ITEM
    }
    /**
     * Visible stickers only. Sticker index i is drawn at adapter position i + 1, and
     * selectedPosition indexes this list.
     */
    private ArrayList<StickerItem> stickers;
    /**
     * Full list, hidden stickers included. It is the same object that was passed to setStickers,
     * so the caller sees addSticker's insertions and visibility flag changes.
     */
    private ArrayList<StickerItem> allStickers;
    /**
     * Preference key holding a JSON object that maps each hidden sticker id to false.
     */
    private final String prefKey = "STICKER_SETTING";
    private Context context;
    /**
     * Index into the visible list, not an adapter position. The start value -2 matches no sticker
     * row and, being below zero, is not shifted by addSticker.
     */
    private int selectedPosition = -2;
    private TextStyler resourceHelper;
    private AQuery query;
    private LinearLayout container;
    private ImageOptions imageOptions;
    private int thumbSize = -1;
    /**
     * True until the first setStickers call. Only that call applies the saved hidden flags.
     */
    private boolean firstLoad = true;
    /**
     * baseUrl and imageExtension are fixed together in the constructor, so every thumbnail URL
     * uses one of two matching pairs.
     */
    private String baseUrl = null;
    private String imageExtension = null;
    private int buttonMargin;
    private TintManager colorProvider;
    private RippleClickListener recentClickListener;
    private RippleClickListener settingClickListener;
    private int thumbFuncSize = 0;
    private int settingButtonSize = 0;
    private int drawablePadding;
    private int grayColor;
    /**
     * Scale, thumbWidth and buttonScale are set only through updateSizes and read at bind time.
     */
    private float scale = 1.0f;
    private List<WeakReference<View>> recycledViews;
    private int thumbWidth = 0;
    private float buttonScale = 1.0f;
    private SharedPreferences prefs;
    /**
     * Height of the badge bounce in pixels. It is reloaded in bindStickerViewHolder if it is not
     * positive.
     */
    private float animOffset = 0f;

    public StickerListAdapter(Context context, AQuery query, LinearLayout container, @Nullable TintManager colorProvider) {
        this.context = context;
        this.resourceHelper = TextStyler.getInstance(context);
        this.query = query;
        this.container = container;
        this.imageOptions = new ImageOptions();
        this.imageOptions.fileCache = true;
        this.imageOptions.memCache = false;
        this.thumbSize = (int) resourceHelper.getDimension(R.dimen.di_sticker_lv_list_thumb_size);
        this.recycledViews = new ArrayList<WeakReference<View>>();
        this.prefs = context.getSharedPreferences(LayoutSizes.tag, Context.MODE_PRIVATE);

        // API 17 and newer use the WebP path and extension; older devices use
        // StickerRepository.serverUrl with .png.
        boolean useWebp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
        this.baseUrl = useWebp ? ServerConfig.url("http://cdn.example/stickers/webps/") : StickerRepository.serverUrl;
        this.imageExtension = useWebp ? ".webp" : ".png";
        this.buttonMargin = resourceHelper.dpToPx(6);
        this.drawablePadding = (int) resourceHelper.getDimension(R.dimen.bottom_menu_drawable_padding_size);
        this.grayColor = context.getResources().getColor(R.color.text_color_active_gray);
        this.animOffset = resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_anim);
        this.thumbFuncSize = (int) resourceHelper.getDimension(R.dimen.di_sticker_lv_list_thumb_func_size);
        // The settings button uses the same dimension as the sticker thumbnails, so it is as wide
        // as a thumbnail.
        this.settingButtonSize = (int) resourceHelper.getDimension(R.dimen.di_sticker_lv_list_thumb_size);
        this.colorProvider = colorProvider;
    }

    /**
     * Compares selectedPosition with the visible list's bounds. With a single sticker selected at
     * 0, FIRST_ITEM wins because it is tested first. An empty list, a null list or the -2 start
     * value gives NONE.
     */
    public ItemPosition getItemPosition() {
        if(stickers != null && stickers.size() > 0) {
            return selectedPosition == 0 ? ItemPosition.FIRST_ITEM : selectedPosition == stickers.size() - 1 ? ItemPosition.LAST_ITEM : ItemPosition.NONE;
        }
        else {
            return ItemPosition.NONE;
        }
    }
    @Override
    public int getItemViewType(int position) {
        // With N visible stickers there are N + 2 rows. Positions 0 and N + 1 use the button
        // layout and the rest use the thumbnail layout. With N = 0, both rows are buttons.
        return (position != 0 && position != getItemCount() - 1) ? R.layout.line_thumb_sticker : R.layout.effect_recent_btn;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The layout resource id doubles as the view type, so it is inflated directly. An unknown
        // type leaves the holder null.
        View view = View.inflate(this.context, viewType, null);

        if (viewType == R.layout.line_thumb_sticker) {
            holder = new StickerViewHolder(view);
        }
        else if (viewType == R.layout.effect_recent_btn) {
            holder = new RecentViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_thumb_sticker) {
            // Subtracts one to skip the recent button, so adapter position 3 binds
            // stickers.get(2).
            bindStickerViewHolder((StickerViewHolder) holder, position - 1);
        }
        else if (holder.getItemViewType() == R.layout.effect_recent_btn) {
            bindRecentViewHolder((RecentViewHolder) holder, position);
        }
    }

    public void bindStickerViewHolder(final StickerViewHolder holder, int position) {
        AQuery recycledAq = query.recycle(holder.itemView);

        // Both sides of the test are visible-list indices, so a row changes only when it is
        // rebound after setSelectedPosition.
        if(position == selectedPosition) {
            if(colorProvider != null)
                holder.selectedMark.setBackgroundColor(colorProvider.getColor());
            holder.selectedMark.setVisibility(View.VISIBLE);
        }
        else {
            holder.selectedMark.setVisibility(View.INVISIBLE);
        }

        StickerItem sticker = null;

        if (stickers != null) {
            if(position >= 0 && position < stickers.size()) {
                sticker = stickers.get(position);
                if (holder.newBadge != null) {
                    if (sticker.selected) {

                        // Holders are reused across rows. The animator is created once per holder
                        // and only restarted if a recycled holder still has one stopped.
                        if (holder.animator == null) {
                            if (animOffset <= 0f && resourceHelper != null)
                                animOffset = resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_anim);

                            // Nine evenly spaced keyframes. With the default accelerate-decelerate
                            // timing, the two bounces fill the first half of each 2000 ms cycle
                            // and the badge rests for the second half. The 500 ms start delay
                            // applies only before the first cycle.
                            holder.animator = ObjectAnimator.ofFloat(holder.newBadge, "translationY", 0, -animOffset, 0, -animOffset, 0, 0, 0, 0, 0);
                            holder.animator.setDuration(2000);
                            holder.animator.setStartDelay(500);
                            holder.animator.setRepeatCount(ValueAnimator.INFINITE);
                            holder.animator.setRepeatMode(ValueAnimator.RESTART);
                            holder.animator.start();
                        }
                        else if (!holder.animator.isRunning()) {
                            holder.animator.start();
                        }

                        holder.newBadge.setVisibility(View.VISIBLE);
                        holder.newBadge.bringToFront();
                    }
                    else {
                        // Cancels and drops the animator so that a reused holder showing an
                        // unselected sticker does not keep bouncing a hidden badge.
                        if (holder.animator != null) {
                            holder.animator.removeAllListeners();
                            holder.animator.cancel();
                            holder.animator = null;
                        }

                        holder.newBadge.setVisibility(View.GONE);
                    }
                }

                // The spinner is shown on every bind and hidden only by the image callback below.
                if (holder.progressBar != null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                    /*
                     * load image using image url from server.
                     */
                String url;
                try {
                    if (holder.filterImage != null) {
                        if (holder.filterImage.getScaleX() != scale) {
                            holder.filterImage.setScaleX(scale);
                        }
                        if(holder.filterImage.getScaleY() != scale) {
                            holder.filterImage.setScaleY(scale);
                        }
                    }

                    // A thumbWidth of 0 (the default) leaves the inflated width unchanged. A
                    // positive value forces every sticker row to that width.
                    if (holder.itemView != null && thumbWidth > 0) {
                        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                        if (params != null) {
                            params.width = thumbWidth;
                            holder.itemView.setLayoutParams(params);
                        }
                    }

                    // For example, on API 17 or newer, stickerId "s1" and type "a" give baseUrl +
                    // "s1-a.webp".
                    StringBuilder builder = new StringBuilder(baseUrl);
                    builder.append(sticker.stickerId).append("-").append(sticker.type).append(imageExtension);

                    url = builder.toString();
                    // The flags ask AQuery to skip the memory cache and use the file cache,
                    // matching the options set in the constructor.
                    recycledAq.id(holder.filterImage).image(url, false, true, 0, 0, new BitmapAjaxCallback() {
                        @Override
                        protected void callback(String url, ImageView v, Bitmap bm, AjaxStatus status) {
                            v.setImageBitmap(bm);
                            // Runs when the load finishes and sets whatever bitmap it receives
                            // before hiding the spinner.
                            if (holder != null && holder.progressBar != null && holder.progressBar.getVisibility() == View.VISIBLE) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The listeners are attached in bindRecentViewHolder, so the buttons pick up new ones only
     * when they are next bound.
     */
    public void setRippleListeners(RippleClickListener recentListener, RippleClickListener settingListener) {
        recentClickListener = recentListener;
        settingClickListener = settingListener;
    }

    public void bindRecentViewHolder(RecentViewHolder holder, int position) {

        if(colorProvider != null) {
            holder.recentButton.setRippleColor(colorProvider.getOverlayColor());
        }

        int img = 0;
        int stringResID = 0;
        int size = 0;
        int margin = 0;

        // The recent button gets a right margin of 6 dp, converted to pixels. The settings button
        // keeps margin 0 and so sits flush.
        if(position == 0) {
            img = R.drawable.pic_btn_recent;
            stringResID = R.string.sticker_recent;
            holder.recentButton.setOnClickRippleListener(recentClickListener);
            size = thumbFuncSize;
            margin = buttonMargin;
        }
        else if(position == getItemCount() - 1) {
            img = R.drawable.pic_btn_setting_item;
            stringResID = R.string.sticker_setting;
            holder.recentButton.setOnClickRippleListener(settingClickListener);
            size = settingButtonSize;
        }

        // Size stays 0 only if a button row is neither first nor last, which getItemViewType does
        // not produce.
        TextStyler.setWidth(size, holder.recentButton);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)holder.recentButton.getLayoutParams();
        // The margins are reset on every bind because a holder can move between the recent and
        // settings positions.
        params.setMargins(0, 0, margin, 0);
        holder.recentButton.setLayoutParams(params);
        holder.recentButton.setScaleX(buttonScale);
        holder.recentButton.setScaleY(buttonScale);
        holder.label.setCompoundDrawablesWithIntrinsicBounds(0, img, 0, 0);
        holder.label.setText(stringResID);
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the buttons. After release sets stickers to null, the count drops to
        // 0 and no buttons show either.
        return stickers == null ? 0 : stickers.size() + 2;
    }

    /**
     * 리스트의 첫번째 위치에 새로운 항목을 추가한다.
     *
     * @param item 추가될 스티커 정보.
     */
    public void addSticker(StickerItem item) {
        // Goes into the full list too. The selection moves with its sticker, and the new row is
        // adapter position 1, after the recent button.
        if (stickers != null && item != null) {
            stickers.add(0, item);
            allStickers.add(0, item);
            if (selectedPosition >= 0) selectedPosition++;
            notifyItemInserted(1);
        }
    }

    /**
     * A null argument is ignored and keeps the previous lists. selectedPosition is not adjusted to
     * the new contents.
     */
    public void setStickers(ArrayList<StickerItem> stickers) {
        if(stickers != null) {
            allStickers = stickers;

            // Removing hidden items from this copy leaves the caller's list, held as allStickers,
            // intact.
            this.stickers = new ArrayList<>(stickers);

            if(firstLoad) {
                try {
                    // If nothing is saved, "{}" parses to an empty map and nothing is hidden. Any
                    // parse error is caught, so all stickers stay visible and firstLoad still
                    // turns false.
                    JSONObject hiddenStickers = new JSONObject(prefs.getString(this.prefKey, new JSONObject().toString()));

                    for(StickerItem item : allStickers) {
                        // Only ids present in the saved map are touched. Other items keep their
                        // current visible flag and stay in the list on this first load even if
                        // that flag is false.
                        if (hiddenStickers.has(item.stickerId)) {
                            item.visible = hiddenStickers.getBoolean(item.stickerId);
                            if(!item.visible) {
                                this.stickers.remove(item);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                firstLoad = false;
            }
            else {
                // Later loads trust each item's visible flag, for example as changed by the
                // settings screen. List removal goes by equals and drops the first equal item.
                for(StickerItem item : allStickers) {
                    if(!item.visible) {
                        this.stickers.remove(item);
                    }
                }
            }

            // The whole list is refreshed because rows may have been added, removed or reordered.
            notifyDataSetChanged();
        }
    }

    public ArrayList<StickerItem> getAllStickers() {
        return allStickers;
    }

    public ArrayList<StickerItem> getStickers() {
        return stickers;
    }

    /**
     * Maps a visible-list index to the full list. With allStickers [A, B, C], B hidden, and
     * selectedPosition 1 (C), the result is 2. Out-of-range or unset selections give -1.
     */
    public int getSelectedStickerIndex() {
        int index = -1;
        StickerItem item = null;
        if(stickers != null && allStickers != null && stickers.size() > selectedPosition && selectedPosition >= 0) {
            item = stickers.get(selectedPosition);
            index = allStickers.indexOf(item);
        }
        return index;
    }

    public boolean isSelected(int position) {
        return position == selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index. Callers must notify the adapter themselves for the selection mark to
     * move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Saves hidden stickers and then empties the visible list. The adapter shows nothing
     * afterwards until setStickers runs again.
     */
    public void release() {

        if(colorProvider != null)
            colorProvider = null;

        JSONObject hiddenStickers = new JSONObject();

        try {
            // Only hidden items are written, so showing a sticker again removes it from the saved
            // map. If setStickers never ran, the loop throws inside the try and nothing is saved.
            for(StickerItem item : allStickers) {
                if(!item.visible) {
                    hiddenStickers.put(item.stickerId, item.visible);
                }
            }
            prefs.edit().putString(this.prefKey, hiddenStickers.toString()).apply();
        }
        catch (Exception e) {
            Logger.d("StickerAdapter", "Exceptoin : " + e.toString());
            e.printStackTrace();
        }
        // Clears the visible copy before dropping it. allStickers is not cleared, so the caller's
        // list keeps its items.
        if(stickers != null) {
            stickers.clear();
            stickers = null;
        }

        ViewRecycler.recycleViewList(recycledViews);
        recycledViews.clear();
    }


    /**
     * Inner class, so its constructor reads the adapter's thumbSize, colorProvider and
     * resourceHelper. Sizing done here happens once per inflated row, not on each bind.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public RelativeLayout thumbWrapper;
        public ImageView newBadge;
        public ImageView selectedMark;
        public ImageView filterImage;
        public ProgressBar progressBar;
        public ValueAnimator animator = null;

        public StickerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbWrapper = (RelativeLayout)itemView.findViewById(R.id.ly_thumbWrapper);
            filterImage = (ImageView)thumbWrapper.findViewById(R.id.img_filter);
            newBadge = (ImageView)itemView.findViewById(R.id.img_new);
            selectedMark = (ImageView)itemView.findViewById(R.id.img_sel);

            if(colorProvider != null && selectedMark != null) {
                selectedMark.setBackgroundColor(colorProvider.getColor());
            }

            progressBar = (ProgressBar)itemView.findViewById(R.id.pb_sticker);
            TextStyler.setSize(thumbSize, thumbSize, thumbWrapper);
            filterImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // On tablets, padding, spinner, badge, image and selection-mark sizes are overridden
            // from dimension resources. Phones keep the sizes from the layout.
            if (resourceHelper.isTablet()) {
                // Apply explicit sizes from the dimension resources.
                View rootView = itemView.findViewById(R.id.ly_root);
                rootView.setPadding(0, 0, (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_padding_right), 0);

                int prgSize = (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_prg_size);
                TextStyler.setSize(prgSize, prgSize, this.progressBar);
               
                TextStyler.setSize((int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_width), (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_height), this.newBadge);

                int filterImgSize = (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_filter_size);
                this.filterImage.setMaxHeight(filterImgSize);
                this.filterImage.setMaxWidth(filterImgSize);

                TextStyler.setHeight((int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_sel_height), this.selectedMark);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.selectedMark.getLayoutParams();
                params.bottomMargin=(int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_sel_bottom_margin);
                this.selectedMark.setLayoutParams(params);

                int badgeWidth = (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_width);
                int badgeHeight = (int)resourceHelper.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_height);
                this.newBadge.getLayoutParams().width = badgeWidth;
                this.newBadge.getLayoutParams().height = badgeHeight;
            }
        }
    }

    /**
     * Used for both the recent and settings buttons. Their icon, text, size and click listener are
     * set later by bindRecentViewHolder based on position.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {

        public RippleRelativeLayout recentButton;
        public TextView label;

        public RecentViewHolder(View itemView) {
            super(itemView);
            recentButton = (RippleRelativeLayout)itemView.findViewById(R.id.btn_sticker_item);
            label = (TextView)itemView.findViewById(R.id.tv_sticker_item);

            if(colorProvider != null) {
                recentButton.setRippleColor(colorProvider.getOverlayColor());
            }
            else {
                // default ripple color
                recentButton.setRippleColor(-11157317);
            }

            label.setTextColor(grayColor);
            label.setCompoundDrawablePadding(drawablePadding);
            resourceHelper.applyFont(Fonts.DEFAULT, R.dimen.bottom_menu_default_font_size, new TextView[]{label});
        }
    }



    /**
     * Only stores the values without notifying, so visible rows keep their old scale and width
     * until they are rebound.
     */
    public void updateSizes(float scale, int thumbWidth, float buttonScale) {
        if(this.scale != scale)
            this.scale = scale;
        if(this.thumbWidth != thumbWidth)
            this.thumbWidth = thumbWidth;
        if(this.buttonScale != buttonScale)
            this.buttonScale = buttonScale;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
