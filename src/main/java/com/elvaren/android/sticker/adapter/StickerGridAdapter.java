/*
 * Shows every image of one sticker pack in a RecyclerView, loading each as a bitmap with Glide
 * into a SimpleTarget owned by its holder. The row count comes from the pack's sortOrder, and row
 * n loads the file named from the pack id and n. setStickerPack swaps the pack and rebinds every
 * row. Each image view is tagged with the pack id, and the target shows a loaded bitmap only while
 * that tag matches the current pack's id or is "empty". A footer row follows the images while
 * footerProgress is not -1, and release drops the pack, context and tracked views.
 */
package com.elvaren.android.sticker.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.ViewRecycler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickerAdapter {

    /**
     * The pack being shown. It is null until setStickerPack runs and after release, and
     * getItemCount treats null as zero rows.
     */
    private StickerItem stickerPack;
    private List<WeakReference<View>> viewRefs;
    private Context context;
    private TextStyler sizeHelper;
    private String baseUrl = null;
    private String extension = null;
    /**
     * -1 hides the footer row. Any other value adds one row after the images and is shown as its
     * progress.
     */
    private int footerProgress = -1;
    private FooterViewHolder footer;

    private int iconSize;
    @ColorInt
    private int pressedColor;
    @ColorInt
    private int defaultColor;
    private OnItemClickListener listener = null;

    public StickerGridAdapter(Context context) {
        this.context = context.getApplicationContext();
        Resources res = this.context.getResources();

        sizeHelper = TextStyler.getInstance3(context);
        iconSize = (int) sizeHelper.getDimension(R.dimen.di_sticker_gv_setting_icon_size);
        viewRefs = new ArrayList<>();

        // As in the recent list, the API level picks webp from the fixed path or png from
        // StickerRepository.serverUrl.
        boolean useWebp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
        baseUrl = useWebp ? ServerConfig.url("http://stickers.example/stickers/webps/") : StickerRepository.serverUrl;
        extension = useWebp ? ".webp" : ".png";

        pressedColor = LayoutSizes.defaultColor;
        defaultColor = res.getColor(android.R.color.transparent);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? R.layout.line_footer : R.layout.line_sticker;
    }

    private boolean isFooter(int position) {
        // For example, a pack with sortOrder 12 and the footer on has 13 rows, and row 12 is the
        // footer.
        return footerProgress != -1 && position == getItemCount() - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View view;

        if (viewType == R.layout.line_sticker) {
            view = View.inflate(context, viewType, null);
            vh = new StickerGridViewHolder(view);
        } else if (viewType == R.layout.line_footer) {
            view = View.inflate(context, viewType, null);
            footer = new FooterViewHolder(view);
            footer.setIsRecyclable(false);
            vh = footer;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_sticker) {
            StickerGridViewHolder viewHolder = (StickerGridViewHolder) holder;
            // The old bitmap is cleared and the spinner shown first, so a reused row does not keep
            // the previous image while the new one loads.
            viewHolder.imageView.setImageBitmap(null);
            // This tag is what showBitmap compares against the current pack before showing a
            // result.
            viewHolder.imageView.setTag(stickerPack.stickerId);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            String url = "";

            // For example, pack id p1 at row 7 on a webp device loads baseUrl followed by
            // p1-7.webp.
            if (stickerPack != null && position >= 0 && position < stickerPack.sortOrder)
                url = baseUrl + stickerPack.stickerId + "-" + position + extension;

            // Clearing the holder's target cancels any earlier request into it, so an older load
            // cannot finish on this reused row.
            Glide.clear(viewHolder.imageTarget);
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .into(viewHolder.imageTarget);
        } else if (holder.getItemViewType() == R.layout.line_footer) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            viewHolder.setProgress(footerProgress);
        }
    }

    @Override
    public String getStickerId(int position) {
        // Every row belongs to the same pack, so position is ignored.
        return stickerPack.stickerId;
    }

    @Override
    public void setFooterProgress(int progress) {
        // This is the same footer logic as the recent list. With sortOrder 12, turning the footer
        // on inserts row 12, and turning it off removes row 12.
        int count = getItemCount();
        this.footerProgress = progress;

        if (footer != null)
            footer.setProgress(progress);
        // -1 takes the footer row away and any other value brings it back.
        if (getItemCount() > count) notifyItemInserted(count);
        else if (getItemCount() < count) notifyItemRemoved(count - 1);
    }

    @Override
    public String getImageName(int position) {
        // Returns "FOOTER" for the footer row. Otherwise it returns the pack id, the row number
        // and the extension, for example p1-7.png below API 17.
        return isFooter(position) ?
                "FOOTER" : (stickerPack == null ? "" : stickerPack.stickerId + "-" + position + extension);
    }

    @Override
    public int getItemCount() {
        return stickerPack == null ? 0 : (stickerPack.sortOrder + (footerProgress == -1 ? 0 : 1));
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return listener;
    }

    /**
     * The touch listener reads pressedColor on each press, so the new colour applies from the next
     * touch. All rows are rebound as well.
     */
    public void setPressedColor(int color){
        pressedColor = color;
        notifyDataSetChanged();
    }

    /**
     * A null pack empties the grid, since getItemCount then returns 0.
     */
    public void setStickerPack(StickerItem stickerPack) {
        this.stickerPack = stickerPack;
        notifyDataSetChanged();
    }

    /**
     * One image cell. It sizes the row and image to an iconSize square, tags the image for the
     * pack check, and owns the Glide target that every bind of this holder reuses.
     */
    public class StickerGridViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public SimpleTarget imageTarget;
        public ProgressBar progressBar;

        private View itemView;

        public StickerGridViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(clickListener);
            itemView.setOnTouchListener(touchListener);
            itemView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            itemView.setPadding(0, 0, 0, 0);
            imageView = (ImageView) itemView.findViewById(R.id.img_sticker);
            ViewGroup.LayoutParams param = imageView.getLayoutParams();
            param.width = iconSize;
            param.height = iconSize;
            imageView.setLayoutParams(param);
            // The initial tag is the current pack id, or "empty" when there is no pack. showBitmap
            // accepts either.
            if(stickerPack != null) {
                imageView.setTag(stickerPack.stickerId);
            } else {
                imageView.setTag("empty");
            }
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_sticker);

            // The target asks Glide for an iconSize by iconSize bitmap.
            imageTarget = new SimpleTarget(getIconSize(),getIconSize()) {
                @Override
                public void onResourceReady(final Object resource, GlideAnimation glideAnimation) {
                    final Bitmap bitmap = (Bitmap) resource;
                    showBitmap(bitmap,glideAnimation);

                }

                public void showBitmap(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // A bitmap is shown only when it is non-null and not recycled, and the view's
                    // tag is the current pack id or "empty". The spinner is hidden only in that
                    // case.
                    if(bitmap != null && !bitmap.isRecycled() && imageView != null && imageView.getTag() != null) {
                        // only show the bitmap if the view still belongs to the current pack
                        if((stickerPack != null && stickerPack.stickerId != null && imageView.getTag() == stickerPack.stickerId)
                                || imageView.getTag().equals("empty")) {
                            imageView.setImageBitmap(bitmap);

                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                                progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Tracked weakly so release can hand the row to ViewRecycler.
            viewRefs.add(new WeakReference<View>(itemView));
        }

        /**
         * Only tints the background on down and restores transparency on up or cancel. Returning
         * false lets the click listener still fire.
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
                // The listener gets getAdapterPosition, which can be RecyclerView.NO_POSITION
                // while the row is being removed.
                if (listener != null)
                    listener.onItemClick(getAdapterPosition());
            }
        };
    }

    /**
     * After this runs, getItemCount returns 0 and context is null, so the adapter should not be
     * bound or asked for new rows again.
     */
    public void release() {
        context = null;
        stickerPack = null;
        baseUrl = null;
        extension = null;
        footer = null;
        ViewRecycler.recycleViewList(viewRefs);
        viewRefs.clear();
    }

    @Override
    public int getIconSize() {
        return iconSize;
    }

}
