/*
 * Shows the items of one effect category as thumbnails in a RecyclerView. effectKind (5 light, 4
 * frame) and that kind's type (6, 7 or 8) pick the category, and EffectRepository.count sets how
 * many items it has. Each of the six categories keeps its own selected position, and
 * onBindViewHolder highlights it. A click only reports the adapter position to the listener; the
 * host changes the selection and the kind or type through the setters.
 */
package com.cysavan.android.gpulumera.edit.effect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.R;
import com.elvaren.android.sticker.adapter.StickerAdapter;

/**
 * The items of the chosen light (kind 5: lens, bokeh, shape) or frame (kind 4: polaroid, cut, basic) category:
 * position 0 is "none", position n the category's image n - 1, shown by its thumbnail. Each category keeps
 * its selected position (-1: none selected).
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> implements StickerAdapter {
    private final Context context;
    private OnItemClickListener listener;
    /**
     * Both types start at 6, so the adapter first shows the lens category.
     */
    private int effectKind = 5, lightType = 6, frameType = 6;
    /**
     * Each index is an adapter position (0 is the "none" item). -1 matches no position, so nothing
     * is highlighted.
     */
    private int lensIndex = -1, bokehIndex = -1, shapeIndex = -1, polaroidIndex = -1, cutIndex = -1, basicIndex = -1;

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    public EffectAdapter(Context context) {
        this.context = context;
    }

    private int getType() {
        return effectKind == 5 ? lightType : frameType;
    }

    /**
     * Type 6 maps to lens or polaroid and 7 to bokeh or cut; 8 and any other value fall through to
     * shape or basic.
     */
    private int getSelected() {
        switch (getType()) {
            case 6: return effectKind == 5 ? lensIndex : polaroidIndex;
            case 7: return effectKind == 5 ? bokehIndex : cutIndex;
            default: return effectKind == 5 ? shapeIndex : basicIndex;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        int size = getIconSize();
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // Each side is padded by a tenth of the icon size, e.g. 10 px on a 100 px icon.
        view.setPadding(size / 10, size / 10, size / 10, size / 10);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        boolean selected = position == getSelected();
        view.setBackgroundResource(selected ? R.color.effect_item_selected : R.color.effect_item_normal);
        if (position == 0) {
            // Holders are reused, so a thumbnail load still pending from an earlier binding is
            // cancelled here; otherwise it could replace the "none" icon.
            Glide.clear(view);
            view.setImageResource(selected ? R.drawable.icon_effect_none_sel : R.drawable.icon_effect_none_gray);
        } else {
            // For example, position 1 of the lens category loads defaultBaseUrl +
            // "thumb_light_lens_00.png".
            Glide.with(context).load(EffectRepository.defaultBaseUrl + "thumb_" + getImageName(position) + ".png").into(view);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, not captured at bind time, so it stays
                    // correct after items move.
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the "none" item at position 0.
        return EffectRepository.count(effectKind, getType()) + 1;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getIconSize() {
        return context.getResources().getDimensionPixelSize(R.dimen.effect_item_size);
    }

    /** The image of a position, e.g. light_lens_00 for position 1 of the lens category; "" for none. */
    @Override
    public String getImageName(int position) {
        // The position is passed as the item value; getFileName subtracts 1, so position 1 becomes
        // item 00.
        return position == 0 ? "" : new EffectItem(effectKind, getType(), position).getFileName();
    }

    @Override
    public String getStickerId(int position) {
        return getImageName(position);
    }

    @Override
    public void setFooterProgress(int progress) {
    }

    /**
     * Drops the click listener; the host calls it when it no longer needs the adapter.
     */
    public void release() {
        listener = null;
    }

    /**
     * None of these setters notifies the RecyclerView. A new kind or type changes the item count
     * and names, so the host has to refresh the list itself.
     */
    public int getEffectKind() { return effectKind; }
    public void setEffectKind(int effectKind) { this.effectKind = effectKind; }
    public int getLightType() { return lightType; }
    public void setLightType(int lightType) { this.lightType = lightType; }
    public int getFrameType() { return frameType; }
    public void setFrameType(int frameType) { this.frameType = frameType; }
    public int getLensIndex() { return lensIndex; }
    public void setLensIndex(int lensIndex) { this.lensIndex = lensIndex; }
    public int getBokehIndex() { return bokehIndex; }
    public void setBokehIndex(int bokehIndex) { this.bokehIndex = bokehIndex; }
    public int getShapeIndex() { return shapeIndex; }
    public void setShapeIndex(int shapeIndex) { this.shapeIndex = shapeIndex; }
    public int getPolaroidIndex() { return polaroidIndex; }
    public void setPolaroidIndex(int polaroidIndex) { this.polaroidIndex = polaroidIndex; }
    public int getCutIndex() { return cutIndex; }
    public void setCutIndex(int cutIndex) { this.cutIndex = cutIndex; }
    public int getBasicIndex() { return basicIndex; }
    public void setBasicIndex(int basicIndex) { this.basicIndex = basicIndex; }
}
