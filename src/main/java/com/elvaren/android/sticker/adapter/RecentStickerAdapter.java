/*
 * Shows recently used stickers in a RecyclerView, loading each image with Glide from a URL built
 * from the sticker id and the image's position in its pack. The list lives in memory as RecentItem
 * entries, newest first, and is persisted as a JSON array under one SharedPreferences key. The
 * constructor reads that array back through loadRecent, and addRecent moves or inserts an entry at
 * the front, trims the list to its limit and rewrites the whole array. A footer row follows the
 * stickers while footerProgress is not -1, and setFooterProgress tells the RecyclerView when that
 * row appears or goes away. After release the list is null and the adapter reports zero items.
 */
package com.elvaren.android.sticker.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickerAdapter {

    /**
     * Preferences key holding the JSON array that loadRecent reads and addRecent rewrites.
     */
    private final String recentKey = "STICKER_RECENT";
    /**
     * Limit on stored entries: when the list already holds this many, addRecent drops the last
     * (oldest) entry before inserting a new sticker at the front.
     */
    private final int maxRecent = 24;
    /**
     * Newest first. Set to null by release, which makes getItemCount return 0 and addRecent return
     * early.
     */
    private ArrayList<RecentItem> recentItems;
    /**
     * Weak references to every sticker row view created, handed to ViewRecycler in release.
     */
    private List<WeakReference<View>> viewRefs;
    private SharedPreferences prefs;
    private Context context;
    private TextStyler sizeHelper;
    private String baseUrl = null;
    private String extension = null;
    /**
     * Last footer holder created, kept so setFooterProgress can update its view directly without
     * waiting for a rebind.
     */
    private FooterViewHolder footer;

    private int iconSize;
    private int imageSize;
    private int progressSize;
    /**
     * -1 means there is no footer row. Any other value adds one row after the stickers and is
     * passed to the footer as its progress.
     */
    private int footerProgress = -1;

    @ColorInt
    private int pressedColor;
    @ColorInt
    private int defaultColor;
    private OnItemClickListener listener = null;

    public RecentStickerAdapter(Context context) {
        // Only the application context is kept, so the adapter holds no reference to the context
        // the caller passed in.
        this.context = context.getApplicationContext();
        Resources res = this.context.getResources();

        sizeHelper = TextStyler.getInstance3(context);
        iconSize = (int) sizeHelper.getDimension(R.dimen.di_sticker_gv_setting_icon_size);
        imageSize = (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_item_image_size);
        progressSize = (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_sub_item_prg_size);
        viewRefs = new ArrayList<>();

        recentItems = new ArrayList<>();
        // From JELLY_BEAN_MR1 on, images are requested as .webp from the fixed webp path. Below
        // that, they are requested as .png from StickerRepository.serverUrl.
        boolean useWebp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
        baseUrl = useWebp ? ServerConfig.url("http://stickers.example/stickers/webps/") : StickerRepository.serverUrl;
        extension = useWebp ? ".webp" : ".png";

        prefs = context.getSharedPreferences(LayoutSizes.tag, Context.MODE_PRIVATE);
        pressedColor = LayoutSizes.defaultColor;
        defaultColor = res.getColor(android.R.color.transparent);
        // Must run after prefs is assigned, since loadRecent reads from it.
        loadRecent();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout ids double as view type ids, so onCreateViewHolder inflates whichever type it
        // is given.
        return isFooter(position) ? R.layout.line_footer : R.layout.line_sticker;
    }

    private boolean isFooter(int position) {
        // The footer can only be the last position. For example, with 5 recent items and
        // footerProgress 40, getItemCount is 6 and position 5 is the footer.
        return footerProgress != -1 && position == getItemCount() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View view;

        if (viewType == R.layout.line_sticker) {
            view = View.inflate(context, viewType, null);
            vh = new StickerViewHolder(view);
        } else if (viewType == R.layout.line_footer) {
            view = View.inflate(context, viewType, null);
            // The footer holder is kept out of recycling and remembered, so progress updates keep
            // reaching the same view.
            footer = new FooterViewHolder(view);
            footer.setIsRecyclable(false);
            vh = footer;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_sticker) {
            final StickerViewHolder viewHolder = (StickerViewHolder) holder;
            String url = "";

            // The name is id, "-", position in pack, then extension. For example, id abc at pack
            // position 3 on a webp device gives baseUrl followed by abc-3.webp.
            if (recentItems != null && position >= 0 && position < recentItems.size())
                url = baseUrl + recentItems.get(position).stickerId + "-" + recentItems.get(position).position + extension;

            viewHolder.progressBar.setVisibility(View.VISIBLE);

            // The spinner is shown before each load, and the memory cache is bypassed, so
            // rebinding a row requests the image again instead of reusing an in-memory copy.
            Glide.with(context)
                    .load(url)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.transparent)
                    .listener(new RequestListener(){
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            return handleException(e, (String) model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return hideProgress((GlideDrawable) resource, (String) model, target, isFromMemoryCache, isFirstResource);
                        }

                        // Failures are not handled here. Returning false leaves the result to
                        // Glide's default handling, and the spinner stays visible.
                        public boolean handleException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        // Returning false lets Glide put the drawable into imageView itself; this
                        // callback only hides the spinner.
                        public boolean hideProgress(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(viewHolder.imageView);
        } else if (holder.getItemViewType() == R.layout.line_footer) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // The footer is given the current footerProgress on every bind, not only when
            // setFooterProgress runs.
            viewHolder.setProgress(footerProgress);
        }
    }

    @Override
    public String getImageName(int position) {
        // Returns "FOOTER" for the footer row. Otherwise it returns the same id-position-extension
        // name used in the load URL, for example abc-3.png below API 17.
        return isFooter(position) ?
                "FOOTER" : (recentItems == null ? "" : recentItems.get(position).stickerId + "-" + recentItems.get(position).position + extension);
    }

    @Override
    public int getItemCount() {
        return recentItems == null ? 0 : (recentItems.size() + (footerProgress == -1 ? 0 : 1));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public String getStickerId(int position) {
        // There is no bounds or null check, so position must point at a sticker row, not the
        // footer, and the adapter must not be released.
        return recentItems.get(position).stickerId;
    }

    @Override
    public void setFooterProgress(int progress) {
        // The count is taken before footerProgress changes, so comparing it with the new count
        // shows whether the footer row appeared or vanished. With 5 items, going from -1 to 30
        // gives 6 and an insert at 5. Going from 30 to -1 gives 5 and a removal at 5. Going from
        // 30 to 60 keeps 6 and only updates the footer holder.
        int count = getItemCount();
        this.footerProgress = progress;

        if (footer != null)
            footer.setProgress(progress);
        // -1 takes the footer row away and any other value brings it back.
        if (getItemCount() > count) notifyItemInserted(count);
        else if (getItemCount() < count) notifyItemRemoved(count - 1);
    }

    @Override
    public int getIconSize() {
        return iconSize;
    }

    /**
     * One recent-sticker row. It sizes the row and image to an iconSize square and the progress
     * bar to progressSize, wires the touch and click listeners, and registers the row in viewRefs.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;

        public StickerViewHolder(View itemView) {
            super(itemView);

            // The listener fields below are initialised after super() and before the rest of this
            // body, so they are already set here.
            itemView.setOnTouchListener(touchListener);
            itemView.setOnClickListener(clickListener);
            itemView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            itemView.setPadding(0, 0, 0, 0);
            imageView = (ImageView) itemView.findViewById(R.id.img_sticker);
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.width = iconSize;
            param.height = iconSize;
            imageView.setLayoutParams(param);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_sticker);
            ViewGroup.LayoutParams progressParam = progressBar.getLayoutParams();
            progressParam.width = progressSize;
            progressParam.height = progressSize;
            progressBar.setLayoutParams(progressParam);
            viewRefs.add(new WeakReference<View>(itemView));
        }

        /**
         * Only tints the background: the pressed colour on down, and transparent again on up or
         * cancel. Returning false leaves the event free to trigger the click listener.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setBackgroundColor(pressedColor);
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundColor(defaultColor);

                return false;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed, and the listener receives whatever value it returns.
                if (listener != null)
                    listener.onItemClick(getAdapterPosition());
            }
        };
    }

    /**
     * After this runs, getItemCount returns 0, addRecent returns early and context is null, so no
     * further binds or view creation should reach this adapter.
     */
    public void release() {
        footer = null;
        Logger.clear();

        if (recentItems != null)
            recentItems.clear();
        recentItems = null;

        // Row views that are still reachable go to ViewRecycler before the reference list is
        // emptied.
        ViewRecycler.recycleViewList(viewRefs);
        viewRefs.clear();
        context = null;
    }

    // Recent stickers are stored as a JSON array in the shared preferences
    private void loadRecent() {
        try {
            // A missing key falls back to an empty array, and each element must carry "id" and
            // "position". A malformed element ends the loop, keeping the entries read before it.
            JSONArray jsonArray = new JSONArray(prefs.getString(recentKey, (new JSONArray()).toString()));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                recentItems.add(new RecentItem(item.getString("id"), item.getInt("position")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If isIndex is false, stickerId and position name a sticker image. An equal existing entry
     * moves to the front, or a new entry is created. If isIndex is true, position is an index into
     * this list and must be below its size, and stickerId is only checked for null. For example,
     * [A,B,C] with index 2 becomes [C,A,B].
     */
    public void addRecent(String stickerId, int position, boolean isIndex) {
        if (recentItems ==null || stickerId == null || position < 0)
            return;

        RecentItem item = null;

        if (!isIndex) {
            for (RecentItem ri : recentItems) {
                if (stickerId.equals(ri.stickerId) && position == ri.position) {
                    item = ri;
                    break;
                }
            }

            if (item == null) {
                item = new RecentItem(stickerId, position);
                // A list already holding 24 entries loses its last one, so after the insert it
                // holds 24 again.
                if (recentItems.size() >= maxRecent)
                    recentItems.remove(recentItems.size() - 1);
            } else {
                // Removing a duplicate before the insert at the front keeps each sticker image in
                // the list once.
                recentItems.remove(item);
            }
        } else {
            item = recentItems.get(position);
            recentItems.remove(item);
        }

        // The chosen entry always ends up at index 0, which is the first row shown.
        recentItems.add(0, item);

        // The whole list is serialised in display order each time, the same order loadRecent
        // restores it in.
        try {
            JSONArray jsonArray = new JSONArray();
            for (RecentItem ri : recentItems) {
                JSONObject object = new JSONObject();
                object.put("id", ri.stickerId);
                object.put("position", ri.position);
                jsonArray.put(object);
            }
            // apply() saves in the background. A JSON failure above skips this write, so the
            // stored list stays as it was.
            prefs.edit().putString(recentKey, jsonArray.toString()).apply();
        } catch (Exception e) {
            Logger.d("Sticker", "Exception : " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * A sticker id plus the image's position within that pack. Together they name one image file
     * and decide equality in addRecent.
     */
    private class RecentItem {
        String stickerId;
        int position;

        public RecentItem(String stickerId, int position) {
            this.stickerId = stickerId;
            this.position = position;
        }
    }
}
