/*
 * Shows one media file as a square cell of the gallery grid, with the file loaded by Glide and
 * cropped to fill the cell. The item carries the SectionHeader it reports to the FlexibleAdapter.
 * setAdSource replaces that header with an ad source, and setPosition sets the value that
 * getViewType returns. CellHolder fixes the height of each cell when it is created. bindViewHolder
 * loads the thumbnail from path, so path must be set before the item is bound.
 */
package com.cysavan.android.gpulumera.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.gallery.AdSource;
import com.cysavan.android.gpulumera.gallery.GalleryItem;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * One media file of a bucket (an album folder) as a square cell of the gallery grid, showing the
 * file's thumbnail. The first cell of a day section carries the section's header.
 */
public class BucketItem<T extends SectionHeader> extends BaseItem<BucketItem.CellHolder> implements ISectionable<BucketItem.CellHolder>, GalleryItem {

    /**
     * The file path that bindViewHolder loads; it is not set by the constructor.
     */
    public String path;
    public String time;
    public String bucketName;
    /**
     * The media store row id of the file.
     */
    public int index;

    private String month;
    private int position;
    private SectionHeader header;
    /**
     * Refers to the holder last bound to this item. It is weak so that this item does not keep a
     * recycled holder's views alive.
     */
    protected WeakReference<CellHolder> holderRef;

    public BucketItem(int id, T header) {
        index = id;
        this.header = header;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    @Override
    public int getViewType() {
        // The view type is the value given to setPosition.
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void setAdSource(AdSource source) {
        // From here on the ad source is the header this item reports to the adapter.
        header = source;
    }

    @Override
    public SectionHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(SectionHeader header) {
        this.header = header;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_album_grid;
    }

    @Override
    public CellHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new CellHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, CellHolder holder, int position, List payloads) {
        // centerCrop fills the square cell and crops the longer side of the image.
        Glide.with(holder.image.getContext()).load(new File(path)).centerCrop().into(holder.image);
        holderRef = new WeakReference<>(holder);
    }

    public static class CellHolder extends AbstractViewHolder {

        public final RotateImageView image;

        /**
         * Sets the cell height to a third of the screen width less two spacings. For example, a
         * 1080-pixel screen with a 6-pixel spacing gives (1080 - 12) / 3 = 356 pixels.
         */
        public CellHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            image = (RotateImageView) view.findViewById(R.id.image_view);
            // Three cells a row, as FacebookAdItem sizes its cell.
            view.getLayoutParams().height = (AppConfig.screenSize.x - view.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
        }
    }
}
